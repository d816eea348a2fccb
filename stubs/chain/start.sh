#!/usr/bin/env bash
# Starts the chain and site stand-ins of stubs/chain (see start.js) on this machine, installing
# their npm packages (package.json) under target/chain on first use.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
deps="$here/../../target/chain"
if [ ! -d "$deps/node_modules/ganache" ] || [ ! -d "$deps/node_modules/solc" ]; then
  mkdir -p "$deps"
  cp "$here/package.json" "$deps/"
  (cd "$deps" && npm install --no-audit --no-fund --loglevel=error >&2)
fi
NODE_PATH="$(cd "$deps" && pwd)/node_modules" exec node "$here/start.js"
