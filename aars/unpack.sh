#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aar: its classes.jar and libs/*.jar are merged
# into target/aar-classes.jar (the app module's class path), its res/ and manifest stay under
# target/unpacked/<name>/ for aapt (app/aapt.sh).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf unpacked classes-merged && mkdir -p unpacked classes-merged
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "unpacked/$name"
  for jar in "unpacked/$name/classes.jar" unpacked/"$name"/libs/*.jar; do
    [ -f "$jar" ] && (cd classes-merged && unzip -qq -o "../$jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
  done
done
jar cf aar-classes.jar -C classes-merged .
