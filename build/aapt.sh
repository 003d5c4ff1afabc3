#!/bin/bash
# Unpacks the AARs that Maven copied: each classes.jar goes onto the class path (androidx.test's
# monitor onto the tests' only). Then links the app's resources with those of every AAR that has
# any, against the framework's, into R.java (for the app and each library package) and a resource
# APK for Robolectric, and writes Robolectric's test_config.properties.
set -e
base="$1"; target="$2"; framework="$3"
res=(); pkgs=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for f in "$target"/aar-files/*.aar; do
  name=$(basename "$f" .aar); dir="$target/aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$f")
  out="$target/classes"
  case "$name" in *.monitor|*.espresso-idling-resource) out="$target/test-classes";; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.cyrevik.ad3ya_ghamidi
PROPS
