# Stand-in for the cgroups check of the Python "benchmark" package, which the worker runs at start
# as "python -B isCgroupsAvailable.py" beside benchmark/. It prints true only if a process can be
# run here in new cgroups (v1) that limit its memory and cores and measure its cpu time, and false
# otherwise, with the reason on stderr.
import subprocess
import sys

from benchmark.cgroups import CPUACCT, CPUSET, MEMORY, Cgroup


def check():
    cgroup = Cgroup()
    try:
        cgroup.set(MEMORY, 'memory.limit_in_bytes', 100 * 1000 * 1000)
        cgroup.set(CPUSET, 'cpuset.cpus', cgroup.get(CPUSET, 'cpuset.cpus'))
        process = subprocess.Popen(['cat', '/proc/self/cgroup'], stdout=subprocess.PIPE,
                                   universal_newlines=True,
                                   preexec_fn=lambda: cgroup.add_task(0))
        own_cgroups = process.communicate()[0]
        for path in cgroup.paths.values():
            name = path.rsplit('/', 1)[1]
            if name not in own_cgroups:
                raise OSError('test process was not in cgroup ' + path)
        int(cgroup.get(CPUACCT, 'cpuacct.usage'))
    finally:
        cgroup.remove()


try:
    check()
    print('true')
except Exception as e:
    sys.stderr.write('cgroups are not usable: %s\n' % e)
    print('false')
