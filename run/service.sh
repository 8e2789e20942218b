#!/bin/bash
# Starts the web service and update server stand-in on PORT (default 8765, the JAD's carrierProxy).
cd "$(dirname "$0")/.." || exit 1
[ -f stubs/target/stubs.jar ] || mvn -B -q -DskipTests -pl stubs package || exit 1
exec java -cp stubs/target/stubs.jar stub.service.Service "${PORT:-8765}"
