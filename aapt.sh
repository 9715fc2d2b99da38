#!/usr/bin/env bash
# Links the app's resources with the unpacked AARs' res/ (Debian's aapt): generates the R classes
# (the app's and the AARs' packages) and the resource package that Robolectric loads.
set -euo pipefail
target=$1
cd "$(dirname "$0")"
out=$target/generated-sources/r
mkdir -p "$out" "$target/classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  mkdir -p "$aar" && unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
done
mkdir -p "$target/test-classes"
for file in "$target"/aar-test/*.aar; do
  unzip -qo "$file" classes.jar -d "${file%.aar}" && (cd "$target/test-classes" && unzip -qo "${file%.aar}/classes.jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixtavik.bjcast
PROPS
