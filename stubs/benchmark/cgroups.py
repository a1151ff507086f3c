# Stand-in for the cgroups module of the Python "benchmark" package: one new cgroup (v1) per run
# below this process's own cgroups in the memory, cpuset and cpuacct hierarchies.
import errno
import os
import time

from benchmark import util

CPUACCT = 'cpuacct'
CPUSET = 'cpuset'
MEMORY = 'memory'
ALL_SUBSYSTEMS = (CPUACCT, CPUSET, MEMORY)


def find_my_cgroups():
    """Maps each mounted cgroup v1 subsystem to the directory of this process's cgroup in it."""
    mountpoints = {}
    with open('/proc/mounts') as mounts:
        for line in mounts:
            mountpoint, fstype, options = line.split()[1:4]
            if fstype == 'cgroup':
                for option in options.split(','):
                    mountpoints.setdefault(option, mountpoint)
    cgroups = {}
    with open('/proc/self/cgroup') as own:
        for line in own:
            subsystems, path = line.rstrip('\n').split(':', 2)[1:]
            for subsystem in subsystems.split(','):
                if subsystem in mountpoints:
                    cgroups[subsystem] = os.path.join(mountpoints[subsystem], path.lstrip('/'))
    return cgroups


class Cgroup(object):
    """A new cgroup in each of the given subsystems. A new cpuset gets the cores and memory nodes
    of its parent until they are set."""

    def __init__(self, subsystems=ALL_SUBSYSTEMS):
        mine = find_my_cgroups()
        missing = [s for s in subsystems if s not in mine]
        if missing:
            raise OSError('cgroup subsystems not available: ' + ', '.join(missing))
        name = 'vcloud_run_%d_%d' % (os.getpid(), int(time.time() * 1e6))
        self.paths = {}
        try:
            for subsystem in subsystems:
                path = os.path.join(mine[subsystem], name)
                # co-mounted subsystems (e.g. cpu,cpuacct) share one directory
                if path not in self.paths.values():
                    os.mkdir(path)
                self.paths[subsystem] = path
            if CPUSET in self.paths:
                for name in ('cpuset.cpus', 'cpuset.mems'):
                    self.set(CPUSET, name, util.read_file(mine[CPUSET], name))
        except Exception:
            self.remove()
            raise

    def has(self, subsystem, name):
        return os.path.exists(os.path.join(self.paths[subsystem], name))

    def get(self, subsystem, name):
        return util.read_file(self.paths[subsystem], name)

    def set(self, subsystem, name, value):
        util.write_file(value, self.paths[subsystem], name)

    def add_task(self, pid):
        """Moves pid into every cgroup; its children started later are in them, too."""
        for path in set(self.paths.values()):
            util.write_file(pid, path, 'tasks')

    def get_tasks(self):
        tasks = set()
        for path in set(self.paths.values()):
            tasks.update(int(line) for line in util.read_file(path, 'tasks').split())
        return tasks

    def kill_all_tasks(self):
        """Kills every process in the cgroups until none is left, so also those started while
        killing."""
        tasks = self.get_tasks()
        while tasks:
            for pid in tasks:
                util.kill_process(pid)
            time.sleep(0.01)
            tasks = self.get_tasks()

    def remove(self):
        self.kill_all_tasks()
        for path in set(self.paths.values()):
            for attempt in range(100):
                try:
                    os.rmdir(path)
                    break
                except OSError as e:
                    # a killed process may leave the cgroup only a moment later
                    if e.errno != errno.EBUSY or attempt == 99:
                        raise
                    time.sleep(0.01)
        self.paths = {}
