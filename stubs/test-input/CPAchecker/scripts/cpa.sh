#!/bin/sh
# Stand-in for scripts/cpa.sh of the CPAchecker verifier, the host program that VerifierCloud runs.
# Starts the stand-in verifier of cpachecker.jar (built by `ant jar`) with the given options; it
# reads the input programs, prints the verdict and writes its files into output/.
DIR="$(cd "$(dirname "$0")/.." && pwd)"
exec java -XX:+UseSerialGC -cp "$DIR/cpachecker.jar:$DIR/lib/java/runtime/*" \
  -Dstandin.home="$DIR" standin.Verifier "$@"
