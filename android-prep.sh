#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir. Turns the AARs that
# maven-dependency-plugin copied to target/aar/{main,test} into:
#  - their classes (classes.jar, libs/*.jar) in target/classes resp. target/test-classes, which are on Maven's class paths
#  - R.java for the app and every AAR package (Debian's aapt against Debian's framework-res.apk), compiled into target/classes
#  - target/resources.ap_ (binary resources) + com/android/tools/test_config.properties, from which Robolectric loads them
set -euo pipefail; shopt -s nullglob
T=$PWD/target M=$PWD/src/main/AndroidManifest.xml
rm -rf "$T/aar/x" "$T/r"; mkdir -p "$T/aar/x" "$T/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
RES=() PKGS=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
    PKGS+=("$(pkg "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] || continue
    # Debian's aapt 1 lacks aapt 2's <id name=".."/> shorthand, and its API 29 framework-res lacks android:lStar (API 31)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
      -e 's#</id>#</item>#g' -e '/name="android:lStar"/d' {} +
    RES+=(-S "$d/res")
  done
done
P=$(pkg "$M") A=$PWD/src/main/assets; [ -d "$A" ] || A=$T/assets
APP=(); [ -d src/main/res ] && APP=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M "$M" "${APP[@]}" "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/r" -F "$T/resources.ap_" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$P" | paste -sd:)"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
  "$M" "$T/resources.ap_" "$A" "$P" > "$T/test-classes/com/android/tools/test_config.properties"
