#!/usr/bin/env bash
# Installs (if missing) and starts MariaDB, Redis, RabbitMQ and the generation-service stand-in.
# Safe to run twice; returns once all of them answer.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_NAME=${DB_NAME:-intent_service}
DB_USER=${DB_USER:-intent}
DB_PASSWORD=${DB_PASSWORD:-intent}

missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v redis-server >/dev/null || missing+=(redis-server)
command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

wait_for() { # name, command
  for _ in $(seq 1 60); do eval "$2" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "$1 did not start" >&2; exit 1
}

mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
wait_for MariaDB "mariadb-admin ping"
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
  CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
  GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
  GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';"

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null
wait_for Redis "redis-cli ping"

rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached >/dev/null 2>&1
wait_for RabbitMQ "rabbitmqctl -q await_startup"

curl -s -o /dev/null localhost:8086 || nohup python3 stubs/generation_service.py >/tmp/generation_service.log 2>&1 &
wait_for generation-service "curl -s -o /dev/null localhost:8086"
