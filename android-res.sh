#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project basedir.
# 1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}:
#    classes.jar -> target/classes (main) or target/test-classes (test-only), res/ kept for aapt
# 2. aapt: compiles app + library resources into target/resources.ap_ and generates R.java
#    for the app and every library package (--extra-packages)
# 3. writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/test-manifest"
mkdir -p "$T/test-manifest" "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for f in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/x/$n"
  case "$f" in */aar/main/*) out="$T/classes";; *) out="$T/test-classes";; esac
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -d "$d/res" ]; then
    # aapt1 fixes: API-29 framework-res.apk has no android:lStar (API 31); <id name=x/> is aapt2-only syntax
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
# test manifest = app manifest + what ui-test-manifest would merge in (for createComposeRule());
# Robolectric parses the binary manifest inside resources.ap_, so aapt gets this one
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I $FW -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar (removed above):
# alias it to the library's own lStar attr index
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evratec.forestweather
PROPS
