#!/bin/sh
# Unpacks the AARs that Maven copied, puts their classes on the class path, and runs Debian's aapt
# once over the app's resources and theirs: R for the app and each library package, and the
# resource package that Robolectric reads (binary resources).
set -e
base=$1; framework=$2; t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=""; pkgs=""
for a in "$t"/aardeps/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
(cd "$t/test-classes" && unzip -qo "$t/aartest/test-monitor.aar" classes.jar && unzip -qo classes.jar -x 'META-INF/*' && rm classes.jar)
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res -I "$framework" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obnebex.novovueapp
P
