#!/usr/bin/env bash
# Stand-in worker host's start hook (the master runs ~/vcloud-start-worker.sh <java> <args...>
# when it exists): starts the arguments with this machine's java instead of the given one.
shift
exec java "$@"
