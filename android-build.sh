#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin listed, runs aapt for the
# R classes and the resource apk, and writes the class paths for kotlinc and surefire. Usage: android-build.sh TARGET
set -euo pipefail
T=$1; A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A/aars" "$A/res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# unpack AAR files (a ':'-separated list in $1), print their jars one per line and note their res folders
unpack() {
  tr ':' '\n' < "$1" | while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$A/aars/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then   # aapt 1 rejects <id name=".."/> and android:lStar
        cp -r "$dir/res" "$A/res/$name"
        find "$A/res/$name" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's#android:lStar="[^"]*"##g' {} +
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do if [ -f "$jar" ]; then echo "$jar"; fi; done
  done
}
main_jars=$(unpack "$A/aar-main.txt" | paste -sd:)
test_jars=$(unpack "$A/aar-test.txt" | paste -sd:)

# R classes for com.example and every AAR package with resources, with the same ids, and the resource apk
res_args=(); pkgs=()
for aar in $(tr ':' ' ' < "$A/aar-main.txt"); do
  name=$(basename "$aar" .aar)
  [ -d "$A/res/$name" ] && res_args+=(-S "$A/res/$name")
  if [ -s "$A/aars/$name/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/aars/$name/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -0 arsc -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$A/resources.ap_"

echo "-classpath $(cat "$A/jar-main.txt"):$main_jars" > "$A/kotlinc-main.args"
echo "-classpath $T/classes:$(cat "$A/jar-test.txt"):$test_jars" > "$A/kotlinc-test.args"
echo "android.test.classpath=${test_jars//:/,}" > "$A/android.properties"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=com.example
PROPS
