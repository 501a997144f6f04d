#!/bin/bash
# Stand-in for the app's servers: starts, in the background, prosody (the XMPP push server, with
# stubs/prosody/prosody.cfg.lua) and the server stand-in (stubs/server, compiled with javac into the
# run directory), then waits until 127.0.0.1:5222 and 127.0.0.1:8800 answer.
# Usage: stubs/start.sh            run directory: $STUBS_RUN_DIR or /tmp/stubs-run
# Runs as root (prosody's config says run_as_root); prosody and a JDK 17 must be installed.
# Already running: says so. A full start (nothing of ours running) begins with empty prosody data.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${STUBS_RUN_DIR:-/tmp/stubs-run}
mkdir -p "$RUN/run" "$RUN/classes" "$RUN/certs"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { # pidfile: the process runs and is not a zombie
  [ -s "$1" ] && [ -r "/proc/$(cat "$1")/stat" ] && ! awk '{exit ($3 == "Z") ? 0 : 1}' "/proc/$(cat "$1")/stat"
}
component_up() { # asks the server stand-in whether its XMPP component is connected to prosody
  (exec 3<>/dev/tcp/127.0.0.1/8800 && printf 'GET /stub/state HTTP/1.0\r\n\r\n' >&3 && cat <&3) 2>/dev/null \
    | grep -q '"xmppComponentConnected":true'
}
wait_port() { # port pidfile seconds
  for _ in $(seq 1 $(($3 * 10))); do
    up "$1" && return 0
    alive "$2" || return 1
    sleep 0.1
  done
  return 1
}

P_UP=0; S_UP=0
alive "$RUN/run/prosody.bgpid" && P_UP=1
alive "$RUN/run/server.pid" && S_UP=1
if [ $P_UP = 1 ] && [ $S_UP = 1 ] && up 5222 && up 8800; then
  echo "stand-ins already running (prosody pid $(cat "$RUN/run/prosody.bgpid"), server pid $(cat "$RUN/run/server.pid"))"
  echo "logs: $RUN/run/prosody.log  $RUN/run/server.log"; exit 0
fi
if [ $P_UP = 0 ] && [ $S_UP = 0 ]; then            # fresh start: no stale accounts or offline pushes
  rm -rf "$RUN/data"
  head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$RUN/run/secret"
fi
mkdir -p "$RUN/data"
[ -s "$RUN/run/secret" ] || head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$RUN/run/secret"
SECRET=$(cat "$RUN/run/secret")

if [ $P_UP = 0 ]; then
  if up 5222 || up 5347; then echo "port 5222 or 5347 is in use by another process (another prosody?)"; exit 1; fi
  sed -e "s|@RUN_DIR@|$RUN|g" -e "s|@SECRET@|$SECRET|g" -e "s|@PLUGIN_DIR@|$HERE/prosody|g" "$HERE/prosody/prosody.cfg.lua" > "$RUN/prosody.cfg.lua"
  nohup prosody -F --config "$RUN/prosody.cfg.lua" > "$RUN/run/prosody.out" 2>&1 &
  echo $! > "$RUN/run/prosody.bgpid"
  if ! wait_port 5222 "$RUN/run/prosody.bgpid" 10; then
    echo "prosody did not come up:"; cat "$RUN/run/prosody.out" "$RUN/run/prosody.log" 2>/dev/null | tail -20
    kill "$(cat "$RUN/run/prosody.bgpid")" 2>/dev/null; rm -f "$RUN/run/prosody.bgpid"; exit 1
  fi
  echo "prosody up, pid $(cat "$RUN/run/prosody.bgpid")"
fi

if [ $S_UP = 0 ]; then
  if up 8800; then echo "port 8800 is in use by another process"; exit 1; fi
  rm -rf "$RUN/classes"/*
  javac -encoding UTF-8 -d "$RUN/classes" "$HERE"/server/*.java
  nohup java -Dfile.encoding=UTF-8 -Dstdout.encoding=UTF-8 -cp "$RUN/classes" -Dstubs.data="$HERE/data.txt" \
    -Dstubs.prosodyCfg="$RUN/prosody.cfg.lua" -Dstubs.secret="$SECRET" Main > "$RUN/run/server.log" 2>&1 &
  echo $! > "$RUN/run/server.pid"
  if ! wait_port 8800 "$RUN/run/server.pid" 20; then
    echo "server stand-in did not come up:"; tail -20 "$RUN/run/server.log"
    kill "$(cat "$RUN/run/server.pid")" 2>/dev/null; rm -f "$RUN/run/server.pid"; exit 1
  fi
  echo "server stand-in up, pid $(cat "$RUN/run/server.pid")"
fi

for _ in $(seq 1 30); do component_up && break; sleep 0.2; done   # it retries every 2 s
component_up && echo "XMPP component 'jiezu' connected to prosody" \
  || echo "warning: XMPP component not connected yet (see server.log)"
echo "HTTP 127.0.0.1:8800  XMPP 127.0.0.1:5222 (component 5347)  UDP 127.0.0.1:8801"
echo "logs: $RUN/run/server.log (also GET http://127.0.0.1:8800/stub/log)  $RUN/run/prosody.log"
echo "stop: $HERE/stop.sh"
