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
# The app JVM runs in the test network namespace (tools/netns/bin/java, as in tools/test.sh): a typed
# discoverLanDevices scans only the addresses the run made.
mvn -B -q test -Djvm="$PWD/tools/netns/bin/java" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input="$fifo" "$@"
