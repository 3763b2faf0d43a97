#!/usr/bin/env bash
# Builds the app and runs its tests (the README's test command; .ci/run calls it).
# The test JVM runs in a network namespace of its own (tools/netns/bin/java; needs root, unshare and ip),
# so that the LAN-discovery test scans only addresses the run made.
set -euo pipefail
cd "$(dirname "$0")/.."
command -v unshare >/dev/null && command -v ip >/dev/null || { echo "needs unshare (util-linux) and ip (iproute2)" >&2; exit 1; }
mvn -B --no-transfer-progress test -Djvm="$PWD/tools/netns/bin/java" "$@"
