#!/usr/bin/env bash
# Turns the AAR/apklib files that maven-dependency-plugin copied to <target>/android-libs/<scope>/
# into something javac and Robolectric can use:
#  - every classes.jar (and libs/*.jar) is unzipped into target/classes (test scope: target/test-classes);
#  - one aapt run compiles the app res plus every library's res into target/resources.ap_ and writes
#    R.java for the app package and for every library package (--extra-packages);
#  - apklib sources are copied next to the R.java files (target/generated-sources/android);
#  - Robolectric's com/android/tools/test_config.properties is written into target/test-classes.
# Usage (from the project dir): bash android-res.sh <target dir>
set -euo pipefail
T=$(cd "$1" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/android
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
rm -rf "$T/unpacked" "$GEN"
mkdir -p "$T/unpacked" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); assets=(); pkgs=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for scope in compile provided runtime system test; do   # useSubDirectoryPerScope folders
  for f in "$T/android-libs/$scope"/*; do
    [ -f "$f" ] || continue
    d=$T/unpacked/$(basename "$f")
    unzip -q -o "$f" -d "$d"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    [ "$scope" != test ] || continue
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    p=$(manifest_pkg "$d/AndroidManifest.xml"); if [ -n "$p" ]; then pkgs+=("$p"); fi
    if [ -d "$d/src" ]; then   # apklib: compile its sources, minus those needing the removed android.util.FloatMath
      find "$d/src" \( -path '*/extras/*' -o -name 'PullToRefreshWebView*.java' \) -delete
      cp -r "$d/src/." "$GEN/"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(manifest_pkg src/main/AndroidManifest.xml)
PROPS
