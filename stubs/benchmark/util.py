# Stand-in for the util module of the Python "benchmark" package: the small helpers that
# cgroups.py, oomhandler.py and runexecutor.py call.
import errno
import os
import signal


def read_file(*path):
    """Content of the file at os.path.join(*path) without surrounding whitespace."""
    with open(os.path.join(*path)) as f:
        return f.read().strip()


def write_file(value, *path):
    """Writes str(value) to the file at os.path.join(*path), for example a cgroup setting."""
    with open(os.path.join(*path), 'w') as f:
        f.write(str(value))


def kill_process(pid, sig=signal.SIGKILL):
    """Sends sig to pid; a process that is already gone is no error."""
    try:
        os.kill(pid, sig)
    except OSError as e:
        if e.errno != errno.ESRCH:
            raise
