#!/bin/bash
# Part of the local stand-in XMPP server (stubs/xmpp): stops the prosody that start.sh started,
# by its PID (the argument, else $XMPP_DATA/server.pid): SIGTERM, then SIGKILL after 5 s.
# Usage: XMPP_DATA=<dir> stop.sh [PID]
PID="${1:-$(cat "${XMPP_DATA:?set XMPP_DATA or pass the PID}/server.pid" 2>/dev/null)}"
[ -n "$PID" ] || exit 0
kill "$PID" 2>/dev/null || exit 0
i=0; while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
[ -n "$XMPP_DATA" ] && rm -f "$XMPP_DATA/server.pid"
exit 0
