#!/usr/bin/env bash
# The README's test command: installs what the build needs from Debian (aapt and the framework
# resources it compiles against) when missing, then builds everything and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mvn -B clean test "$@"
