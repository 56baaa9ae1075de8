#!/usr/bin/env bash
# Starts the app under Robolectric and plays Flutter's Dart side from a calls file:
#   ./start.sh examples/app.calls
set -euo pipefail
calls="$(realpath "${1:?usage: ./start.sh CALLS_FILE}")"
cd "$(dirname "$0")"
MAVEN_OPTS="${MAVEN_OPTS:-} -Djansi.noreset=true" exec mvn -q -B test -Dtest=Start \
  -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false -Dcalls="$calls"
