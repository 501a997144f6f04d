#!/bin/bash
# Stand-in for the app's servers: stops what stubs/start.sh started (server stand-in, prosody).
RUN=${STUBS_RUN_DIR:-/tmp/stubs-run}
gone() { [ ! -r "/proc/$1/stat" ] || awk '{exit ($3 == "Z") ? 0 : 1}' "/proc/$1/stat"; }
for f in server.pid prosody.bgpid; do
  P=$(cat "$RUN/run/$f" 2>/dev/null) || continue
  if ! gone "$P" && kill "$P" 2>/dev/null; then
    for _ in $(seq 1 50); do gone "$P" && break; sleep 0.1; done
    gone "$P" || kill -9 "$P"
    echo "stopped ${f%%.*} (pid $P)"
  fi
  rm -f "$RUN/run/$f"
done
