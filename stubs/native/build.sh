#!/bin/bash
# Builds the native stand-ins (see each C file's top) into the layout de.lanteno.jni.Library looks
# for under -Dlanteno.jni.library.path:  stubs/native/<project>/<lib>/*.c -> <outdir>/<project>/lib/lib<lib>.so
# usage: stubs/native/build.sh <outdir>
set -e
out=${1:?usage: build.sh <outdir>}
here="$(cd "$(dirname "$0")" && pwd)"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
for dir in "$here"/*/*/; do
  srcs=("$dir"*.c)
  [ -e "${srcs[0]}" ] || continue
  lib=$(basename "$dir")
  project=$(basename "$(dirname "$dir")")
  mkdir -p "$out/$project/lib"
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/$project/lib/lib$lib.so" "${srcs[@]}"
done
