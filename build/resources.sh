#!/usr/bin/env bash
# Called by pom.xml in generate-sources. Unpacks the AndroidX AARs and jars that Maven copied to
# AAR_DIR: their classes go to CLASSES (the compile and test class path), their res/ and manifests
# stay beside them. Then Debian's aapt packs the app's and the AARs' resources into APK, linked
# against the framework's resources, and writes the AARs' R classes to GEN. The app keeps its own
# R.java, whose ids res/values/public.xml fixes, so aapt's copy of it is not compiled.
set -euo pipefail
AAR_DIR=$1 CLASSES=$2 GEN=$3 APK=$4 FRAMEWORK=$5
mkdir -p "$CLASSES" "$GEN"
res=(-S src/main/res)
pkgs=()
for aar in "$AAR_DIR"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES"
  done
  if [ -d "$d/res" ]; then
    # AARs are built by aapt2; aapt (v1) reads <id name=".."/> only as <item type="id" .../>, and
    # API 29's framework has no android:lStar.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
for j in "$AAR_DIR"/*.jar; do
  unzip -q -o "$j" -d "$CLASSES"
done
# The framework here is API 29's: the manifest's attributes and values of later APIs are left out of
# aapt's copy only; Robolectric reads src/main/AndroidManifest.xml itself.
manifest=$(dirname "$APK")/aapt/AndroidManifest.xml
mkdir -p "$(dirname "$manifest")"
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="remoteMessaging"//' \
  src/main/AndroidManifest.xml > "$manifest"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FRAMEWORK" "${res[@]}" \
  -J "$(dirname "$APK")/aapt" -F "$APK"
# Every AAR's R class holds the ids of the one resource table; Debian's aapt writes a single R.java.
r=$(find "$(dirname "$APK")/aapt" -name R.java | head -n 1)
for p in "${pkgs[@]}"; do
  mkdir -p "$GEN/${p//.//}"
  sed "s/^package .*;/package $p;/" "$r" > "$GEN/${p//.//}/R.java"
done
