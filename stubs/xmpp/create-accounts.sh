#!/bin/bash
# Part of the local stand-in XMPP server (stubs/xmpp): registers accounts on host gmail.com and
# puts them on the shared roster ($XMPP_DATA/groups.txt, group "Friends": each member has every
# other member with subscription "both"). Run it before start.sh (the roster is read at start).
# Usage: XMPP_DATA=<dir> create-accounts.sh <id>[@gmail.com] <password> [<id> <password> ...]
#   Every account registered here joins the roster, unless XMPP_ROSTER is set: then the roster is
#   exactly the JIDs in XMPP_ROSTER (space-separated, each "<id>@gmail.com" or "<id>@gmail.com=Name").
set -e
: "${XMPP_DATA:?set XMPP_DATA to the server data folder}"
[ $(($# % 2)) -eq 0 ] || { echo "usage: $0 <id>[@gmail.com] <password> ..." >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
export XMPP_CONF_DIR="$HERE" XMPP_DATA
mkdir -p "$XMPP_DATA"
ROSTER_FILE="$XMPP_DATA/groups.txt"
[ -s "$ROSTER_FILE" ] || echo "[Friends]" > "$ROSTER_FILE"
while [ $# -gt 0 ]; do
  user="${1%@gmail.com}"; user="${user,,}"
  prosodyctl --config "$HERE/prosody.cfg.lua" register "$user" gmail.com "$2"
  [ -n "${XMPP_ROSTER+x}" ] || grep -qxF "$user@gmail.com" "$ROSTER_FILE" || echo "$user@gmail.com" >> "$ROSTER_FILE"
  shift 2
done
if [ -n "${XMPP_ROSTER+x}" ]; then
  { echo "[Friends]"; for j in $XMPP_ROSTER; do echo "$j"; done; } > "$ROSTER_FILE"
fi
