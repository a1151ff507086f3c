#!/usr/bin/env bash
# Stand-in for the verifier's Subversion repository that the web client reads: makes a local
# file:// Subversion repository from the verifier stand-in (stubs/test-input/CPAchecker) with
# trunk (revisions 2 and 3), a branch "stable" and a tag "v1", and the `git svn clone -s
# --prefix=origin/` of it that DefaultGitManager opens (gitRepository, default ./git/cpachecker).
# Needs Debian's subversion and git-svn.
# Usage: stubs/make-svn-repository.sh <svn repository dir> <git clone dir>
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <svn repository dir> <git clone dir>" >&2; exit 2; }
standin="$(cd "$(dirname "$0")/test-input/CPAchecker" && pwd)"
repo="$(mkdir -p "$1" && cd "$1" && pwd)"
url="file://$repo"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

svnadmin create "$repo"
svn mkdir -q -m "standard layout" "$url/trunk" "$url/branches" "$url/tags"       # r1
cp -r "$standin" "$work/trunk"
(cd "$work/trunk" && rm -rf build lib/java output cpachecker.jar .gitignore)
svn import -q -m "verifier stand-in" "$work/trunk" "$url/trunk"                   # r2
svn checkout -q "$url/trunk" "$work/co"
echo "# revision 3" >> "$work/co/config/default.properties"
svn commit -q -m "change the default configuration" "$work/co"                   # r3
svn copy -q -m "branch stable" "$url/trunk" "$url/branches/stable"               # r4
svn copy -q -m "tag v1" "$url/trunk@2" "$url/tags/v1"                            # r5

git svn clone -q -s --prefix=origin/ "$url" "$2"
