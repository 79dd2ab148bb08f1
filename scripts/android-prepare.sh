#!/bin/bash
# Build step (generate-sources): unpacks the aars into target/classes, makes R and the resources
# apk with aapt, writes Robolectric's test_config.properties, and builds the seed JNI library.
# $1 = the JDK's home (for jni.h).
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"
pkgs=com.base.bj.paysdk
res=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar-x/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" src/main/cpp/seed-lib.c -o "$T/native/libseed-lib.so"
