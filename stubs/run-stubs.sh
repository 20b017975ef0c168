#!/usr/bin/env bash
# Stand-in launcher: starts (or with "stop", stops) the provider, device and
# update stand-ins on 127.0.0.1. Usage: bash stubs/run-stubs.sh [start|stop]
# Ports: PROVIDER_PORT, DEVICE_PORT, UPDATE_PORT; offered version: UPDATE_CODE.
set -u
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
run="${TMPDIR:-/tmp}/seltator-stubs"
mkdir -p "$run"
names=(provider device update)
ports=("${PROVIDER_PORT:-8091}" "${DEVICE_PORT:-8092}" "${UPDATE_PORT:-8093}")

stop() {
  for n in "${names[@]}"; do
    if [ -f "$run/$n.pid" ]; then
      kill "$(cat "$run/$n.pid")" 2>/dev/null && echo "stopped $n"
      rm -f "$run/$n.pid"
    fi
  done
}

# ready = our process printed its start line (after binding) and the port answers
up() { grep -q "stand-in on" "$run/$1.log" && (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; }

start() {
  for i in 0 1 2; do
    n=${names[$i]} p=${ports[$i]}
    if [ -f "$run/$n.pid" ] && kill -0 "$(cat "$run/$n.pid")" 2>/dev/null; then
      echo "$n already running (pid $(cat "$run/$n.pid"))"; continue
    fi
    extra=(); [ "$n" = update ] && extra=(--code "${UPDATE_CODE:-2}")
    python3 -u "$here/$n.py" --port "$p" "${extra[@]}" >"$run/$n.log" 2>&1 &
    echo $! >"$run/$n.pid"
    for _ in $(seq 1 100); do up "$n" "$p" || ! kill -0 $! 2>/dev/null && break; sleep 0.1; done
    if ! up "$n" "$p"; then
      echo "$n did not answer on port $p; log:" >&2; tail -n 20 "$run/$n.log" >&2
      stop; exit 1
    fi
    echo "$n on http://127.0.0.1:$p (log $run/$n.log)"
  done
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
