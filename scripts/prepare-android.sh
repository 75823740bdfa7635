#!/usr/bin/env bash
# Build step run by Maven (generate-sources), from the project root:
#  1. lays out the sources to build in target/src: src/main/java and each stubs/<name>/ tree, less the
#     files named in excluded-sources.txt and the given R.java (aapt generates R in its place);
#  2. unpacks the AARs that Maven copied to target/aar: their classes into target/classes, their res/ for aapt;
#  3. runs aapt over the app's res/ and the AARs' res/: R classes into target/generated-sources/r and the
#     binary resource apk target/resources.ap_ that Robolectric loads (target/robolectric-config).
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources
rm -rf "$T/src"
mkdir -p "$T/src"
excluded=$(mktemp)
{ echo com/welrilio/messenger/R.java; grep -v '^\s*\(#\|$\)' excluded-sources.txt || true; } | sort -u > "$excluded"
copy_tree() {
  (cd "$1" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) |
    comm -23 - "$excluded" | (cd "$1" && xargs -r cp --parents -t "$T/src")
}
copy_tree src/main/java
for stub in stubs/*/; do
  [ -d "$stub" ] && copy_tree "$stub"
done
rm -f "$excluded"

# 2. AARs (and no classes of the app left from an earlier build)
rm -rf "$T/classes/com/welrilio" "$T/test-classes/com/welrilio"
mkdir -p "$T/classes" "$T/aar-unpacked"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither <id name=".."/> in values nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -print0 |
      xargs -0 -r sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d'
  fi
  touch "$dir/.done"
done

# 3. resources (R in com.welrilio.messenger, the namespace of the code; the app id is com.welrilio.messenger.acceptance)
res_args=()
packages=()
for dir in "$T"/aar-unpacked/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --rename-manifest-package com.welrilio.messenger.acceptance -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/robolectric-config/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/robolectric-config/com/android/tools/test_config.properties"
