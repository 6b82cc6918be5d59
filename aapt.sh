#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied, put their classes on the class path
# (target/classes for main AARs, target/test-classes for test-only AARs), then compile
# src/main/res + every AAR's res/ with Debian's aapt 1 into R.java and resources.ap_.
# usage: aapt.sh BASEDIR BUILDDIR   (run by exec-maven-plugin in generate-sources)
set -euo pipefail
B=$1; T=$2; A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes"
for f in "$A"/all/*.aar; do
  n=$(basename "$f" .aar)
  if [ -f "$A/main/$n.aar" ]; then d=$A/main/$n; out=$T/classes; else d=$A/all/$n; out=$T/test-classes; fi
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
done
R_OUT=$T/generated-sources/r
rm -rf "$R_OUT"; mkdir -p "$R_OUT"
S=(-S "$B/src/main/res")                 # app first: the first -S wins on duplicates
PKGS=(com.lanrelia.geoobjectmap)         # R for the 2nd app package (the manifest names the 1st)
for d in "$A"/main/*/; do
  [ -d "$d/res" ] || continue
  # aapt 1 predates the <id name=".."/> shorthand that aapt2-era AARs use
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")            # library classes need <pkg>.R at run time
done
AS=(); [ -d "$B/src/main/assets" ] && AS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${S[@]}" ${AS[@]+"${AS[@]}"} \
  -J "$R_OUT" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  --output-text-symbols "$T" -F "$T/resources.ap_"
