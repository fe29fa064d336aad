#!/bin/bash
# Stops the stand-in server that stubs/start.sh started, by the pid it wrote.
cd "$(dirname "$0")/.."
PIDFILE=target/stubs/server.pid
[ -f $PIDFILE ] || exit 0
kill "$(cat $PIDFILE)" 2>/dev/null || true
rm -f $PIDFILE
