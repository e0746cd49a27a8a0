#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes onto the classpath, resources beside them), packages the app's
# and the AARs' resources with Debian's aapt into the resource apk that Robolectric loads, writes R
# for the library packages and Robolectric's test_config.properties.
# Usage: android-res.sh <framework-res.apk>   (run by Maven from the project root)
set -euo pipefail
framework_res="$1"
base="$(pwd)"
target="$base/target"
out="$target/aar"
gen="$target/generated-sources/r"
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 knows API 29 at most: rewrite the two newer forms the AARs use.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework_res" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is hand-written under src/main/java; its ids are pinned by public.xml.
rm -f "$gen/com/example/knopka/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.knopka
PROPS
