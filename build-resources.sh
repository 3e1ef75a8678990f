#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run after the AARs are copied to target/aar:
# unpacks each AAR (its classes into target/classes, its res into the aapt step), builds the app's
# resources, Capacitor's and the AARs' with Debian's aapt into target/app.apk, writes the library R
# classes to target/generated-sources/r and tells Robolectric where the manifest and apk are.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/aar-x $out/generated-sources/r
mkdir -p $out/aar-x $out/classes $out/generated-sources/r $out/test-classes/com/android/tools

res=() packages=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no short <id name="x"/> in values
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/app.apk

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/app.apk
android_custom_package=com.priveno.app
EOF
