#!/usr/bin/env bash
# Starts the app on a Robolectric device, as the launcher would, and prints what each screen
# shows. Commands are read from standard input (type "help").
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.privenex.antivirus.Start
