#!/usr/bin/env bash
# Installs from Debian what the build needs besides Java and Maven, when missing: aapt and the
# framework resources it compiles against.
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
