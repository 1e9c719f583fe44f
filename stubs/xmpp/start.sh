#!/bin/bash
# Part of the local stand-in XMPP server (stubs/xmpp): starts prosody in the background with
# this folder's config, data in $XMPP_DATA (the caller's folder; log in $XMPP_DATA/prosody.log,
# PID in $XMPP_DATA/server.pid). Prints the PID once 127.0.0.1:5222 accepts connections.
# Usage: XMPP_DATA=<dir> start.sh
set -e
: "${XMPP_DATA:?set XMPP_DATA to the server data folder}"
HERE=$(cd "$(dirname "$0")" && pwd)
export XMPP_CONF_DIR="$HERE" XMPP_DATA
mkdir -p "$XMPP_DATA"
[ -s "$XMPP_DATA/groups.txt" ] || echo "[Friends]" > "$XMPP_DATA/groups.txt"
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "127.0.0.1:5222 is already in use" >&2; exit 1
fi
prosody --config "$HERE/prosody.cfg.lua" -F >"$XMPP_DATA/prosody.log" 2>&1 </dev/null &
PID=$!
echo "$PID" > "$XMPP_DATA/server.pid"
i=0
until (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
  i=$((i+1))
  if [ $i -gt 100 ] || ! kill -0 "$PID" 2>/dev/null; then
    echo "prosody did not come up" >&2; cat "$XMPP_DATA/prosody.log" >&2
    kill "$PID" 2>/dev/null; exit 1
  fi
  sleep 0.1
done
echo "$PID"
