#!/usr/bin/env bash
# Run by the build (generate-sources): puts the AARs' classes on the class paths, runs Debian's aapt
# over our resources and the AARs' resources (writing every R class and the resource APK), and
# writes the file that tells Robolectric where the manifest and the resources are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
BASE=$PWD T=$PWD/target
APP_PKG=io.pellatro.manager
# Our library package, and the Mapbox stand-in's (its MapView brings the compassView id, as the real one does).
OWN_EXTRA_PKGS=io.pellatro.mapwizeformapbox:com.mapbox.mapboxsdk
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "missing aapt: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; fi
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=(-S "$BASE/src/main/res" -S "$BASE/stubs/res")  # the first -S wins
pkgs=$OWN_EXTRA_PKGS
for scope in compile test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar); unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do unzip -q -o "$j" -d "$out"; done
    if [ "$scope" = compile ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      if [ -s "$d/R.txt" ]; then   # library code refers to <its package>.R
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" "${res_args[@]}" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
rm -rf "$T/aar"   # refilled every build, so removed/renamed AARs never linger
