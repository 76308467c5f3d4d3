#!/usr/bin/env bash
# Brings the androidx AARs into the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks each AAR's classes into target/classes (test AARs: target/test-classes), runs Debian's
# aapt once over the app's and the libraries' resources, making the libraries' R classes and the
# resource package, and writes the test_config.properties that Robolectric reads.
# Usage: bash build/android.sh FRAMEWORK_RES_APK   (from the project root)
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=() packages=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  [ -e "$t/aars/main/$name.aar" ] || out=$t/test-classes
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither API 31's android:lStar nor aapt2's short <id name=".."/>.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
# The app's own R is the committed src/main/java/net/zenmelor/checkin/R.java.
rm -f "$t/generated-sources/r/net/zenmelor/checkin/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.zenmelor.checkin
PROPS
