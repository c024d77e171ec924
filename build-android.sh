#!/usr/bin/env bash
# Run by Maven before compiling: installs @capacitor/android from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/libs (classes into target/classes), and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=()
for f in "$t"/libs/*.jar; do unzip -qo "$f" -d "$t/classes" -x 'META-INF/*'; done
for f in "$t"/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -e "$j" ] || unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  [ -d "$d/res" ] || continue
  # aapt 1 knows neither the <id> tag nor android:lStar (API 31); the R field names stay.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.viewpager | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  -J "$t/gen" -F "$t/resources.ap_" --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$t/resources.ap_
android_custom_package=hu.sybeno.app
PROPS
