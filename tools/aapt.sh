#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): unpacks the AARs the app uses,
# puts their classes on the class path, links src/main/res with their resources through Debian's
# aapt, and writes R.java plus the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${T:-target}
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r

unpack() { # aar, folder for its classes
  local d=$t/aar-x/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  unpack "$a" $t/classes
  d=$t/aar-x/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # API 31 attribute that framework-res (API 29) lacks
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs+=("$p")
done
for a in $t/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$a")" ] || unpack "$a" $t/test-classes
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $fw -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(realpath $t)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=hl.doctor
EOT
