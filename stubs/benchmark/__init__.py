# Stand-in for the Python "benchmark" package, which the worker's scripts import (runexecutor.py,
# isCgroupsAvailable.py). It holds only what those scripts call: cgroups (v1) handling, the
# out-of-memory handler, small file helpers and the run executor itself.
