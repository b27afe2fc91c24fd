#!/usr/bin/env bash
# Starts the local test servers: prosody (XMPP, msghub.example on 127.0.0.1:5222) and the web API stand-in (127.0.0.1:$WEB_API_PORT).
#
# Usage:  stubs/servers.sh [start|stop|status]     (default: start; works from any directory)
#
#   start   Idempotent: whatever already answers (127.0.0.1:5222, 127.0.0.1:$WEB_API_PORT) is left alone,
#           the rest is started in the background and waited for (at most $STUBS_WAIT_SECONDS, default 30).
#           A freshly started prosody begins with empty account data.
#   stop    Stops the servers this script started (by the pid files in $STUBS_DIR; web APIs on any port).
#   status  Tells which of the two ports answer.
#
# Environment: WEB_API_PORT (default 8089), STUBS_DIR (scratch folder for data, pids and logs,
# default /tmp/peltania-stubs), STUBS_WAIT_SECONDS (default 30).

set -u

SCRIPT_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
WEB_API_PORT="${WEB_API_PORT:-8089}"
XMPP_PORT=5222
STUBS_DIR="${STUBS_DIR:-/tmp/peltania-stubs}"
WAIT_SECONDS="${STUBS_WAIT_SECONDS:-30}"

PROSODY_DIR="$STUBS_DIR/prosody"
PROSODY_CONFIG="$SCRIPT_DIR/prosody/prosody.cfg.lua"
PROSODY_OUT="$PROSODY_DIR/prosody.out"
PROSODY_LOG="$PROSODY_DIR/prosody.log"
PROSODY_PIDFILE="$PROSODY_DIR/launcher.pid"
WEBAPI_SOURCE="$SCRIPT_DIR/webapi/WebApi.java"
WEBAPI_LOG="$STUBS_DIR/webapi-$WEB_API_PORT.log"
WEBAPI_PIDFILE="$STUBS_DIR/webapi-$WEB_API_PORT.pid"

# True when something accepts TCP connections on 127.0.0.1:$1
answers() {
	timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null
}

show_tail() {
	local file="$1"
	if [ -f "$file" ]; then
		echo "---- last lines of $file ----" >&2
		tail -n 30 "$file" >&2
	else
		echo "---- $file does not exist ----" >&2
	fi
}

# Stops the process whose pid is stored in file $1, if it still runs and its command line contains $3
stop_pidfile() {
	local pidfile="$1" name="$2" marker="$3" pid
	[ -f "$pidfile" ] || return 0
	pid="$(cat "$pidfile" 2>/dev/null)"
	if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null \
			&& tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -qF -- "$marker"; then
		kill "$pid" 2>/dev/null
		for _ in $(seq 1 50); do
			kill -0 "$pid" 2>/dev/null || break
			sleep 0.1
		done
		if kill -0 "$pid" 2>/dev/null; then
			kill -9 "$pid" 2>/dev/null
		fi
		echo "stopped $name (pid $pid)"
	fi
	rm -f "$pidfile"
}

start_prosody() {
	if ! command -v prosody >/dev/null 2>&1; then
		echo "prosody is not installed (apt-get install -y prosody)" >&2
		return 1
	fi
	stop_pidfile "$PROSODY_PIDFILE" prosody "$PROSODY_CONFIG"
	# Fresh account data on every start: the web API keeps its state in memory only
	rm -rf "$PROSODY_DIR"
	mkdir -p "$PROSODY_DIR/data" "$PROSODY_DIR/certs"
	PROSODY_STUB_DIR="$PROSODY_DIR" setsid nohup prosody --config "$PROSODY_CONFIG" -F \
		</dev/null >"$PROSODY_OUT" 2>&1 &
	echo $! >"$PROSODY_PIDFILE"
	echo "starting prosody (pid $!, config $PROSODY_CONFIG, log $PROSODY_LOG)"
}

start_webapi() {
	if ! command -v java >/dev/null 2>&1; then
		echo "java is not on the PATH" >&2
		return 1
	fi
	stop_pidfile "$WEBAPI_PIDFILE" "web API" "$WEBAPI_SOURCE"
	mkdir -p "$STUBS_DIR"
	setsid nohup java "$WEBAPI_SOURCE" "$WEB_API_PORT" </dev/null >"$WEBAPI_LOG" 2>&1 &
	echo $! >"$WEBAPI_PIDFILE"
	echo "starting web API (pid $!, port $WEB_API_PORT, log $WEBAPI_LOG)"
}

# Waits until port $1 answers; fails early when the process in pidfile $2 has died
wait_for() {
	local port="$1" pidfile="$2" deadline=$((SECONDS + WAIT_SECONDS)) pid
	pid="$(cat "$pidfile" 2>/dev/null)"
	while [ "$SECONDS" -lt "$deadline" ]; do
		answers "$port" && return 0
		if [ -n "$pid" ] && ! kill -0 "$pid" 2>/dev/null; then
			return 1
		fi
		sleep 0.3
	done
	answers "$port"
}

do_start() {
	local started_prosody=0 started_webapi=0 failed=0
	if answers "$XMPP_PORT" && answers "$WEB_API_PORT"; then
		echo "servers already up: XMPP on 127.0.0.1:$XMPP_PORT, web API on 127.0.0.1:$WEB_API_PORT"
		return 0
	fi
	mkdir -p "$STUBS_DIR" || { echo "cannot create $STUBS_DIR" >&2; return 1; }

	if answers "$XMPP_PORT"; then
		echo "XMPP already answers on 127.0.0.1:$XMPP_PORT"
	else
		start_prosody || return 1
		started_prosody=1
	fi
	if answers "$WEB_API_PORT"; then
		echo "web API already answers on 127.0.0.1:$WEB_API_PORT"
	else
		start_webapi || return 1
		started_webapi=1
	fi

	if [ "$started_prosody" = 1 ] && ! wait_for "$XMPP_PORT" "$PROSODY_PIDFILE"; then
		echo "ERROR: prosody did not answer on 127.0.0.1:$XMPP_PORT within ${WAIT_SECONDS}s" >&2
		show_tail "$PROSODY_OUT"
		show_tail "$PROSODY_LOG"
		show_tail "$PROSODY_DIR/prosody.err"
		failed=1
	fi
	if [ "$started_webapi" = 1 ] && ! wait_for "$WEB_API_PORT" "$WEBAPI_PIDFILE"; then
		echo "ERROR: web API did not answer on 127.0.0.1:$WEB_API_PORT within ${WAIT_SECONDS}s" >&2
		show_tail "$WEBAPI_LOG"
		failed=1
	fi
	if [ "$failed" = 1 ]; then
		# Do not leave half-started servers behind
		[ "$started_prosody" = 1 ] && stop_pidfile "$PROSODY_PIDFILE" prosody "$PROSODY_CONFIG"
		[ "$started_webapi" = 1 ] && stop_pidfile "$WEBAPI_PIDFILE" "web API" "$WEBAPI_SOURCE"
		return 1
	fi
	echo "servers up: XMPP on 127.0.0.1:$XMPP_PORT (msghub.example), web API on http://127.0.0.1:$WEB_API_PORT"
}

do_stop() {
	local pidfile
	for pidfile in "$STUBS_DIR"/webapi-*.pid; do
		[ -e "$pidfile" ] && stop_pidfile "$pidfile" "web API" "$WEBAPI_SOURCE"
	done
	stop_pidfile "$PROSODY_PIDFILE" prosody "$PROSODY_CONFIG"
}

do_status() {
	local rc=0
	if answers "$XMPP_PORT"; then echo "XMPP 127.0.0.1:$XMPP_PORT: up"; else echo "XMPP 127.0.0.1:$XMPP_PORT: down"; rc=1; fi
	if answers "$WEB_API_PORT"; then echo "web API 127.0.0.1:$WEB_API_PORT: up"; else echo "web API 127.0.0.1:$WEB_API_PORT: down"; rc=1; fi
	return $rc
}

case "${1:-start}" in
	start) do_start ;;
	stop) do_stop ;;
	status) do_status ;;
	*) echo "usage: $0 [start|stop|status]" >&2; exit 2 ;;
esac
