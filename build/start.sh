#!/usr/bin/env bash
# The README's start command: runs the app on the Robolectric host (src/test/.../AppStart.kt).
# Usage: bash build/start.sh ['step|step|...'] [-Ddesktop.version=...] [-Ddesktop.os=...]
#        [-Ddesktop.notes='note 1|note 2'] [-Ddesktop.refuse=true]
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
steps="${1:-}"
shift || true
mvn -B -q test -Dtest=AppStart "-Dsteps=$steps" "$@"
