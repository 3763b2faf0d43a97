#!/usr/bin/env bash
# Starts the app the way its host would, under Robolectric, with the stand-ins from stubs/ on loopback ports
# (src/test/java/com/velnenor/sentry/StartApp.java). Reads diplus calls from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")/.."
fifo=$(mktemp -u)
mkfifo "$fifo"
trap 'rm -f "$fifo"' EXIT
exec 3<&0
cat <&3 > "$fifo" &
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input="$fifo" "$@"
