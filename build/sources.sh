#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: links the package folders of src/main/java that are in the
# build (pom.xml: app.sources) under BUILDDIR/src, so that source root keeps the package layout Kotlin needs
# to find the Java classes. usage: sources.sh BASEDIR BUILDDIR "pkg/folder pkg/folder ..."
set -euo pipefail
BASE=$1; OUT=$2/src
rm -rf "$OUT"
for p in $3; do
  mkdir -p "$OUT/$(dirname "$p")"
  ln -s "$BASE/src/main/java/$p" "$OUT/$p"
done
