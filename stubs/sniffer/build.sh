#!/bin/sh
# Builds the sniffer library stand-in into bin/sniffer.dll (an ELF library under the name the
# code uses) and puts Debian's APR runtime (package libapr1) beside it as bin/libapr.dll.
set -e
cd "$(dirname "$0")/../.."
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p bin
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" stubs/sniffer/sniffer.c -o bin/sniffer.dll
APR=$(ls /usr/lib/*/libapr-1.so.0 /usr/lib/libapr-1.so.0 2>/dev/null | head -n 1)
[ -n "$APR" ] || { echo "libapr-1.so.0 not found: install Debian's libapr1" >&2; exit 1; }
cp "$APR" bin/libapr.dll
