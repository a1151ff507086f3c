# Stand-in for the runexecutor module of the Python "benchmark" package. The worker copies it into
# a run's directory as verifiercloud_runexecutor.py beside benchmark/ and starts it there: it runs
# the command after "--" with a shell in --dir, output to --output, in a new cgroup (v1) limited to
# --memlimit bytes, the --cores and --memoryNodes, and --timelimit seconds of cpu time, and prints
# what it measured as key=value lines. It exits with 0 whenever the command ran.
import sys

# bytecode files would appear among the run's result files
sys.dont_write_bytecode = True

import argparse
import logging
import os
import signal
import subprocess
import threading
import time

from benchmark import util
from benchmark.cgroups import CPUACCT, CPUSET, MEMORY, Cgroup
from benchmark.oomhandler import KillProcessOnOomThread


class RunExecutor(object):

    def __init__(self):
        # reentrant: the SIGTERM handler may interrupt the main thread holding it
        self._lock = threading.RLock()
        self._termination_reason = None
        self._cgroup = None
        self._pid = None

    def stop(self, reason='killed'):
        """Kills the command's process group and every process in its cgroup; the first reason
        given is the one reported."""
        with self._lock:
            if self._termination_reason is None:
                self._termination_reason = reason
                logging.debug('Killing the run, reason: %s', reason)
            if self._pid is not None:
                try:
                    os.killpg(self._pid, signal.SIGKILL)
                except OSError:
                    pass
            if self._cgroup is not None:
                self._cgroup.kill_all_tasks()

    def _watch_cputime(self, cgroup, timelimit, finished):
        while True:
            used = int(cgroup.get(CPUACCT, 'cpuacct.usage')) / 1e9
            if used >= timelimit:
                self.stop('cputime')
                return
            if finished.wait(min(1, max(0.05, timelimit - used))):
                return

    def execute_run(self, args, output, workdir, timelimit, memlimit, cores=None, memory_nodes=None):
        """Returns the measured values as a list of (key, value)."""
        cgroup = Cgroup()
        try:
            if memlimit > 0:
                cgroup.set(MEMORY, 'memory.limit_in_bytes', memlimit)
                if cgroup.has(MEMORY, 'memory.memsw.limit_in_bytes'):
                    cgroup.set(MEMORY, 'memory.memsw.limit_in_bytes', memlimit)
            if cores is not None:
                cgroup.set(CPUSET, 'cpuset.cpus', cores)
            if memory_nodes is not None:
                cgroup.set(CPUSET, 'cpuset.mems', memory_nodes)
            oom_thread = None
            if memlimit > 0:
                oom_thread = KillProcessOnOomThread(cgroup, lambda: self.stop('memory'))
                oom_thread.start()

            def prepare_child():
                os.setpgid(0, 0)
                cgroup.add_task(os.getpid())

            command = ' '.join(args)
            logging.debug('Running "%s" in %s with cores %s, memory nodes %s, %d bytes, %d s',
                          command, workdir, cores, memory_nodes, memlimit, timelimit)
            if os.path.dirname(output):
                os.makedirs(os.path.dirname(output), exist_ok=True)
            with open(output, 'w') as out:
                start = time.monotonic()
                process = subprocess.Popen(['/bin/sh', '-c', command], cwd=workdir,
                                           stdin=subprocess.DEVNULL, stdout=out,
                                           stderr=subprocess.STDOUT, preexec_fn=prepare_child)
            with self._lock:
                self._cgroup = cgroup
                self._pid = process.pid
            if self._termination_reason is not None:
                self.stop()

            finished = threading.Event()
            watcher = threading.Thread(target=self._watch_cputime, daemon=True,
                                       args=(cgroup, timelimit, finished))
            if timelimit > 0:
                watcher.start()

            status = os.wait4(process.pid, 0)[1]
            walltime = time.monotonic() - start
            process.returncode = status
            finished.set()
            if timelimit > 0:
                watcher.join()
            if oom_thread is not None:
                oom_thread.cancel()
            with self._lock:
                # processes the command left behind do not outlive the run
                self._cgroup = None
                self._pid = None
                cgroup.kill_all_tasks()
            cputime = int(cgroup.get(CPUACCT, 'cpuacct.usage')) / 1e9
            memory = int(cgroup.get(MEMORY, 'memory.max_usage_in_bytes'))
        finally:
            cgroup.remove()

        result = [('walltime', '%.6fs' % walltime),
                  ('cputime', '%.6fs' % cputime),
                  ('memory', '%dB' % memory),
                  ('exitcode', str(status))]
        if self._termination_reason is not None:
            result.append(('terminationreason', self._termination_reason))
        return result


def main(argv=None):
    parser = argparse.ArgumentParser(
        description='Runs a command with a shell under cgroup limits and prints key=value lines '
                    'of what it measured.')
    parser.add_argument('args', nargs='+', metavar='ARG', help='the command, run by /bin/sh')
    parser.add_argument('--dir', default='.', help='directory to run the command in')
    parser.add_argument('--output', default='output.log', help='file for the command\'s output')
    parser.add_argument('--timelimit', type=int, default=0, help='cpu time limit in seconds')
    parser.add_argument('--memlimit', type=int, default=0, help='memory limit in bytes')
    parser.add_argument('--cores', help='cores to use, e.g. 0,3')
    parser.add_argument('--memoryNodes', help='memory nodes to use, e.g. 0,1')
    verbosity = parser.add_mutually_exclusive_group()
    verbosity.add_argument('--debug', action='store_true')
    verbosity.add_argument('--quiet', action='store_true')
    options = parser.parse_args(argv)

    logging.basicConfig(format='%(levelname)s: %(message)s',
                        level=logging.DEBUG if options.debug else logging.WARNING)

    executor = RunExecutor()
    signal.signal(signal.SIGTERM, lambda signum, frame: executor.stop())
    signal.signal(signal.SIGINT, lambda signum, frame: executor.stop())

    result = executor.execute_run(options.args, options.output, options.dir, options.timelimit,
                                  options.memlimit, options.cores, options.memoryNodes)
    for key, value in result:
        print('%s=%s' % (key, value))


if __name__ == '__main__':
    main()
