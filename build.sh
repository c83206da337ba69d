#!/usr/bin/env bash
# Installs PostgreSQL when it is missing, starts it, creates the user, database and queue table
# (run/queue.sql), then builds the server and runs the tests.
set -e
cd "$(dirname "$0")"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
psql_admin() { su postgres -c "psql -tAc \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='dserver'")" = 1 ] || psql_admin "CREATE USER dserver PASSWORD 'dserver'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='dserver'")" = 1 ] || psql_admin "CREATE DATABASE dserver OWNER dserver"
PGPASSWORD=dserver psql -q -h localhost -U dserver -d dserver -f run/queue.sql
mvn -B -ntp package
