#!/usr/bin/env bash
# Builds the app and runs the example host (src/host/java) on FILE, or on stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
FILE=$(if [ $# -gt 0 ]; then realpath "$1"; fi)
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dcalls="$FILE" -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/host.classpath)" \
  org.junit.runner.JUnitCore app.wellavio.tv.host.ExampleHost
