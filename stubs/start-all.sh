#!/usr/bin/env bash
# Starts the stand-ins a local run uses, each on 127.0.0.1 (ports as in stubs/config.json), in the background.
# Logs and process ids go to target/stand-ins/. Stop them with: kill $(cat target/stand-ins/*.pid)
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -n 1)}
mkdir -p target/stand-ins

start() {
  local name=$1; shift
  "$@" > "target/stand-ins/$name.log" 2>&1 &
  echo $! > "target/stand-ins/$name.pid"
  echo "started $name (pid $!)"
}

start LicenceService   "$JAVA_HOME/bin/java" stubs/LicenceService.java 8095
start TelemetryIngest  "$JAVA_HOME/bin/java" stubs/TelemetryIngest.java 8093
start SeasonImages     "$JAVA_HOME/bin/java" stubs/SeasonImages.java 8094
start SupportDocs      "$JAVA_HOME/bin/java" stubs/SupportDocs.java 18080
start ModelServer      "$JAVA_HOME/bin/java" stubs/ModelServer.java 11434
(cd stubs/mcp-everything && [ -d node_modules ] || npm install --no-audit --no-fund --silent)
start McpEverything    node stubs/mcp-everything/start.mjs 3001
