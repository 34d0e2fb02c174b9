#!/usr/bin/env bash
# Builds the mod, starts the Donut Market stand-in on the sample data, then the game stand-in pointed at it.
# Type the game's commands (see README.md) on standard input.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-8765}"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" donutmarket.MarketService stubs/sample-data "$PORT" &
SERVICE=$!
trap 'kill $SERVICE 2>/dev/null' EXIT
sleep 1
URL="http://127.0.0.1:$PORT"
java -Dtalbetro.api="$URL" -Dtalbetro.live="$URL/live" -Dtalbetro.chat="$URL" -Dtalbetro.version="$URL/mod-version.json" \
    -cp "$CP" net.minecraft.client.main.Main --gameDir run
