#!/bin/bash
# Starts the stand-in of the vendor's registration database (nased.sql beside this script): a
# MariaDB server of its own on 127.0.0.1, port $1 (default 3306, the default of the setting
# customs.eclient.url), its files in folder $2 (default target/nased). It accepts any user and
# password (the program's credentials for that database are placeholders). Needs the Debian
# package mariadb-server. Stop it with: kill $(cat FOLDER/mariadb.pid)
set -e
PORT=${1:-3306}
DIR=$(mkdir -p "${2:-target/nased}" && cd "${2:-target/nased}" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd)
if [ ! -d "$DIR/data/mysql" ]; then
  mariadb-install-db --no-defaults --user=root --datadir="$DIR/data" --skip-test-db > "$DIR/install.log" 2>&1
fi
mariadbd --no-defaults --user=root --datadir="$DIR/data" --socket="$DIR/mariadb.sock" \
  --pid-file="$DIR/mariadb.pid" --port="$PORT" --bind-address=127.0.0.1 --skip-grant-tables \
  --log-error="$DIR/mariadb.log" &
for i in $(seq 1 60); do
  mariadb-admin --no-defaults --socket="$DIR/mariadb.sock" ping > /dev/null 2>&1 && break
  sleep 1
done
mariadb --no-defaults --socket="$DIR/mariadb.sock" < "$HERE/nased.sql"
echo "nased on 127.0.0.1:$PORT"
