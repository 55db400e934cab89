#!/usr/bin/env bash
# Starts the signing agent (built by `mvn package`) with the settings of config/ and the token made
# by stubs/token.sh; it prints the port it listens on, "PORT n".
set -euo pipefail
cd "$(dirname "$0")"
export SIGNER_HOME=${SIGNER_HOME:-$PWD/config}
export SOFTHSM2_CONF=${SOFTHSM2_CONF:-$PWD/.token/softhsm2.conf}
mkdir -p documents/signed documents/unsigned
exec java -jar target/security-1.0.jar "$@"
