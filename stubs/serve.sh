#!/usr/bin/env bash
# Stand-in for the download server: builds dist/Welredor.jar from welredor/Welredor.java, a jar for
# dist/lib/ and dist/lib/native.properties (a date and each jar's SHA-1), then serves the folder on
# 127.0.0.1 over HTTP. Usage: bash stubs/serve.sh [port] (8000 by default).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../target/stub-server"
rm -rf "$out" && mkdir -p "$out/classes" "$out/dist/lib"
javac -d "$out/classes" "$here/welredor/Welredor.java"
jar --create --file "$out/dist/Welredor.jar" -C "$out/classes" .
jar --create --file "$out/dist/lib/welredor-lib.jar" -C "$here" welredor/Welredor.java
{
  echo "date=$(date +%s)"
  echo "Welredor.jar=$(sha1sum < "$out/dist/Welredor.jar" | cut -d' ' -f1)"
  echo "welredor-lib.jar=$(sha1sum < "$out/dist/lib/welredor-lib.jar" | cut -d' ' -f1)"
} > "$out/dist/lib/native.properties"
cd "$out" && exec python3 -m http.server --bind 127.0.0.1 "${1:-8000}"
