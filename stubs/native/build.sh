#!/bin/bash
# Builds the native stand-ins (see each C file's top) into the layout de.lanteno.jni.Library looks
# for under -Dlanteno.jni.library.path:  stubs/native/<project>/<lib>/*.c -> <outdir>/<project>/lib/lib<lib>.so
# A stand-in that hands on to system libraries lists their pkg-config names in a file "pkg-config"
# beside its C files (ffmpeg: Debian's libavformat-dev, libavcodec-dev, libavutil-dev,
# libswscale-dev, libswresample-dev, libavfilter-dev).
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
  pkgs=()
  [ -f "$dir/pkg-config" ] && read -r -a pkgs < "$dir/pkg-config"
  flags=()
  [ ${#pkgs[@]} -gt 0 ] && read -r -a flags <<< "$(pkg-config --cflags --libs "${pkgs[@]}")"
  mkdir -p "$out/$project/lib"
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/$project/lib/lib$lib.so" "${srcs[@]}" "${flags[@]}"
done
