#!/usr/bin/env bash
# Android build steps Maven lacks: unpack each AAR's classes (Maven puts no AAR on a class path) into
# target/classes, then link the app's resources with theirs by Debian's aapt, writing and compiling R for the app and
# every library package, a resource package, and the config through which Robolectric finds them.
set -euo pipefail
shopt -s nullglob
T=$1; B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
packages=com.roughike.bottombar:com.daimajia.swipe:com.github.paolorotolo.appintro
res=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" -S "$B/stubs/res" "${res[@]}" --extra-packages "$packages" -I "$FRAMEWORK" \
  -A "$T/assets" -F "$T/resources.ap_"
# R classes for 36 packages are large: compile them here, and again only when they change. Classes compiled
# before hold the old ids as constants, so then the classes start afresh from the AARs' own.
sum=$(cat $(find "$T/generated-sources/r" -name R.java | sort) | md5sum)
if [ "$sum" != "$(cat "$T/r.md5" 2>/dev/null)" ]; then
  rm -rf "$T/classes" "$T/test-classes/com/britetix"
  for jar in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
    unzip -qo "$jar" -d "$T/classes"
  done
  javac -nowarn -proc:none -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
  echo "$sum" > "$T/r.md5"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.britetix.android.forms
PROPS
