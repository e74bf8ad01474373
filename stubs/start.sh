#!/usr/bin/env bash
# Starts the stand-ins of the servers tais talks to, all on 127.0.0.1 (ports in README):
#  1. a real PostgreSQL on 5432, initialised under /tmp, unless one already answers there;
#  2. builds the stand-in hosts program (stubs/hosts) when its jar is missing or older than its sources;
#  3. runs that program in the foreground (it also runs a real ZooKeeper on 2181).
# Settings: PG_BIN (default /usr/lib/postgresql/15/bin), PG_DATA (default /tmp/tais-stand-in-postgres),
# STANDIN_JAVA_OPTS (e.g. -Dhosts.deploy-delay-ms=500, -Dhosts.pg.url=..., -Dhosts.pg.user=..., -Dhosts.pg.password=...).
# PostgreSQL keeps running after the program stops: "$PG_BIN/pg_ctl" -D "$PG_DATA" stop, run as the
# user postgres when root (runuser -u postgres -- ...), ends it.
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PG_BIN="${PG_BIN:-/usr/lib/postgresql/15/bin}"
PG_DATA="${PG_DATA:-/tmp/tais-stand-in-postgres}"

as_postgres() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ ! -x "$PG_BIN/pg_ctl" ]; then
  echo "start.sh: no PostgreSQL in $PG_BIN (apt-get install postgresql); the DBaaS stand-in cannot create databases" >&2
elif ! "$PG_BIN/pg_isready" -q -h 127.0.0.1 -p 5432; then
  if [ ! -s "$PG_DATA/PG_VERSION" ]; then
    mkdir -p "$PG_DATA"
    if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PG_DATA"; fi
    as_postgres "$PG_BIN/initdb" -D "$PG_DATA" -U postgres -A trust >/dev/null
  fi
  as_postgres "$PG_BIN/pg_ctl" -D "$PG_DATA" -o "-h 127.0.0.1 -p 5432 -k /tmp" -l "$PG_DATA/server.log" -w start >/dev/null
  echo "start.sh: PostgreSQL started on 127.0.0.1:5432 (data in $PG_DATA)"
fi

jar="$here/hosts/target/stand-in-hosts.jar"
if [ ! -f "$jar" ] || [ -n "$(find "$here/hosts/src" "$here/hosts/pom.xml" -newer "$jar" -print -quit)" ]; then
  mvn -B -q -f "$here/hosts/pom.xml" package
fi

# shellcheck disable=SC2086
exec java ${STANDIN_JAVA_OPTS:-} -Dhosts.dir="$here/hosts" -jar "$jar"
