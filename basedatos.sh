#!/usr/bin/env bash
# Sets up the database the program reads (run as root): installs Debian's Firebird 3 server when
# it is missing, sets the SYSDBA password that persistence.xml names, starts the server on
# localhost when it is not running, and creates the database afresh from esquema.sql.
set -e
cd "$(dirname "$0")"
CLAVE=masterkey
BASE=/var/lib/firebird/3.0/data/cuadre.fdb

if ! command -v isql-fb >/dev/null; then
    apt-get update -q
    apt-get install -y -q firebird3.0-server
fi

if ! pgrep -x firebird >/dev/null; then
    # The embedded connection to the security database only works while the server is stopped.
    echo "create or alter user SYSDBA password '$CLAVE'; commit;" | isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
    /usr/sbin/fbguard -daemon -forever
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break
        sleep 0.2
    done
fi

echo "drop database;" | isql-fb -q -user SYSDBA -password "$CLAVE" "localhost:$BASE" 2>/dev/null || true
{
    echo "create database 'localhost:$BASE' user 'SYSDBA' password '$CLAVE' default character set UTF8;"
    cat src/main/resources/esquema.sql
} | isql-fb -q -bail
echo "Base de datos creada: $BASE"
