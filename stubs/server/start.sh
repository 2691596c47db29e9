#!/usr/bin/env bash
# Stand-in for the app's content server deployment: makes the effect packs, starts
# ContentServer.java in the background (log: <dataDir>/server.log), waits for READY, prints its PID.
# Usage: start.sh <dataDir> [port]   (port default 8443); stop with: kill <PID>
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <dataDir> [port]" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
data=$(mkdir -p "$1" && cd "$1" && pwd); port=${2:-8443}
"$here/make_packs.sh" "$data"
fifo=$(mktemp -u); mkfifo "$fifo"
java "$here/ContentServer.java" "$port" "$data" >"$fifo" 2>>"$data/server.log" </dev/null &
pid=$!
exec 3<"$fifo"; rm -f "$fifo"
if IFS= read -r -t 120 line <&3 && [ "$line" = "READY $port" ]; then
  echo "$pid"
else
  kill "$pid" 2>/dev/null || true
  echo "server did not start (see $data/server.log)" >&2; exit 1
fi
