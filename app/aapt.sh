#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and the unpacked AARs' res/ (../aars): R classes for the
# app and for each library package into target/generated-sources/r, the resource APK Robolectric
# loads, and target/test-config/com/android/tools/test_config.properties that names them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$app/.." && pwd)
out="$app/target"
libs="$root/aars/target/unpacked"
rm -rf "$out/libres" "$out/generated-sources/r" && mkdir -p "$out/libres" "$out/generated-sources/r" "$out/test-config/com/android/tools"
args=() packages=()
for dir in "$libs"/*/; do
  name=$(basename "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$out/libres/$name"
  # aapt v1 does not know aapt2's <id name=.../> tag
  find "$out/libres/$name" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  args+=(-S "$out/libres/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.all.social.video.downloader$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.all.social.video.downloader
PROPS
