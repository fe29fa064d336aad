#!/bin/bash
# Stops the stand-in server that stubs/start.sh started, by the pid it wrote, and waits for it to end.
cd "$(dirname "$0")/.."
PIDFILE=target/stubs/server.pid
[ -f $PIDFILE ] || exit 0
PID=$(cat $PIDFILE)
kill "$PID" 2>/dev/null || true
for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
rm -f $PIDFILE
