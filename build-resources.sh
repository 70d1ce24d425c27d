#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after copy-dependencies has put the AARs in target/aar:
# unpacks each AAR, puts its classes into target/classes, and compiles the manifest, the resources
# (the app's and the AARs') and the assets into target/app.ap_ with Debian's aapt, writing R only
# for the library packages that appcompat's classes read. Robolectric finds the app through
# com/android/tools/test_config.properties.
set -euo pipefail
t=target
libres=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then libres+=(-S "$d/res"); fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" \
  -J "$t/generated-sources/r" --custom-package androidx.appcompat \
  --extra-packages androidx.core:androidx.appcompat.resources
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/app.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
