#!/usr/bin/env bash
# The README's test command: installs what is missing, builds everything and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
mvn -B clean test "$@"
