#!/bin/sh
# Stand-in for the desktop installer: installs nothing, only leaves a mark.
mark="${TMPDIR:-/tmp}/seltator-update-installed.txt"
echo "$(date '+%Y-%m-%d %H:%M:%S') stand-in installer ran ($0 $*)" >> "$mark"
echo "Update stand-in: wrote a line to $mark"
exit 0
