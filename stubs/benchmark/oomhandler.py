# Stand-in for the oomhandler module of the Python "benchmark" package: stops a run when its
# memory cgroup reaches the memory limit.
import ctypes
import os
import sys
import threading

from benchmark import util
from benchmark.cgroups import MEMORY


def _eventfd():
    if hasattr(os, 'eventfd'):
        return os.eventfd(0)
    fd = ctypes.CDLL(None, use_errno=True).eventfd(0, 0)
    if fd < 0:
        raise OSError(ctypes.get_errno(), 'eventfd failed')
    return fd


class KillProcessOnOomThread(threading.Thread):
    """Turns the kernel's out-of-memory killer off for the cgroup, so its processes wait when the
    limit is reached, and calls callback (which kills them) once the kernel reports it."""

    def __init__(self, cgroup, callback):
        threading.Thread.__init__(self, name='KillProcessOnOomThread')
        self.daemon = True
        self._callback = callback
        self._cancelled = False
        self._efd = _eventfd()
        path = cgroup.paths[MEMORY]
        self._oom_control = os.open(os.path.join(path, 'memory.oom_control'), os.O_RDONLY)
        util.write_file('%d %d' % (self._efd, self._oom_control), path, 'cgroup.event_control')
        cgroup.set(MEMORY, 'memory.oom_control', 1)

    def run(self):
        os.read(self._efd, 8)
        if not self._cancelled:
            self._callback()

    def cancel(self):
        """Ends the thread without calling callback (if it has not yet) and closes its files."""
        self._cancelled = True
        os.write(self._efd, (1).to_bytes(8, sys.byteorder))
        self.join()
        os.close(self._efd)
        os.close(self._oom_control)
