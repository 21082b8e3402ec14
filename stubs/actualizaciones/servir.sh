#!/usr/bin/env bash
# Stand-in del servidor de actualizaciones: empaqueta web/ como web-2.zip y sirve esta carpeta
# (manifest.json, el zip y la APK de relleno) en http://127.0.0.1:${PUERTO:-8080}/ con http-server de npm.
set -euo pipefail
cd "$(dirname "$0")"
[ -x ../../node_modules/.bin/http-server ] || (cd ../.. && npm ci --no-audit --no-fund)
(cd web && jar cfM ../web-2.zip .)
exec ../../node_modules/.bin/http-server . -a 127.0.0.1 -p "${PUERTO:-8080}" -c-1
