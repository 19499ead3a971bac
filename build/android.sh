#!/usr/bin/env bash
# The Android part of the Maven build, run by antrun in generate-sources:
# 1. each AAR that maven-dependency-plugin copied under target/aars is unpacked: the classes of the main
#    AARs go to target/classes, those of the test-only AARs to target/test-classes;
# 2. Debian's aapt builds target/resources.ap_ from the app's res and every main AAR's res, with the
#    libraries' R classes (compiled into target/classes); the app keeps its own src/main/java/com/alvivex/R.java,
#    whose ids res/values/public.xml pins;
# 3. Robolectric is pointed at resources.ap_ through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
rm -rf "$work"
mkdir -p "$work/res" "$work/gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resdirs=()
for scope in main test; do
  into=$target/classes
  [ "$scope" = test ] && into=$target/test-classes
  while IFS= read -r aar; do
    name=$(basename "$aar" .aar)
    tmp=$work/aar/$name
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    if [ "$scope" = main ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      # aapt 1 reads neither the short form <id name="x"/> nor the attribute android:lStar.
      cp -r "$tmp/res" "$work/res/$name"
      find "$work/res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      resdirs+=(-S "$work/res/$name")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(find "$target/aars/$scope" -name '*.aar' 2>/dev/null | sort)
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$work/gen" -F "$target/resources.ap_" --extra-packages "$extra"
rm "$work/gen/com/alvivex/R.java"
find "$work/gen" -name R.java > "$work/r-files"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$work/r-files"
# The manifest is named as well: Robolectric registers the receivers that it declares from this file.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
