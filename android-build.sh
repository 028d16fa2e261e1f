#!/usr/bin/env bash
# Called by pom.xml (generate-sources) after Maven copied the AARs to target/aars/<scope>/<artifact>/:
# unpacks each AAR, puts its classes on the classpath (target/classes or target/test-classes),
# builds the resources with Debian's aapt (R classes and target/resources.ap_) and writes the
# config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
fw=/usr/share/android-framework-res/framework-res.apk
res=()
pkgs=()
for aar in target/aars/*/*/*.aar; do
  dir=${aar%.aar}
  scope=$(basename "$(dirname "$(dirname "$aar")")")
  out=$root/target/classes
  [ "$scope" = test ] && out=$root/target/test-classes
  rm -rf "$dir" && mkdir -p "$dir" "$out"
  (cd "$dir" && unzip -qo "$root/$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && unzip -qo "$root/$jar" -x 'META-INF/MANIFEST.MF')
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    # aapt v1 knows API 29: drop android:lStar (API 31) and spell ids out in full.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -I "$fw" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -J "$gen" -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is committed with pinned ids (res/values/public.xml).
rm -rf "$gen/kr/dalrafen/randombell"
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$root/src/main/AndroidManifest.xml" "$root/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
