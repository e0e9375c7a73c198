#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{compile,test}/, puts their
# classes on the class path (target/classes, target/test-classes), compiles the app's and the
# libraries' res/ with aapt (v1) into one resources apk plus R.java for the app and every library
# package, and tells Robolectric where apk and manifest are (com/android/tools/test_config.properties).
# Also makes the stand-in server's TLS store (key store for stubs/server, trust store for the app).
set -e
T=$(cd "${1:-target}" && pwd)
APP=$(pwd)/src/main
FW=/usr/share/android-framework-res/framework-res.apk
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }
S="" P=""
for f in "$T"/aar/*/*.aar; do
  d=${f%.aar}
  unz "$f" "$d"
  case $f in */aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out"; done
  [ "$out" = "$T/test-classes" ] && continue
  [ -n "$(ls "$d/res" 2>/dev/null)" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
P=$(echo $P | tr ' ' '\n' | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$APP/AndroidManifest.xml" -S "$APP/res" $S -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$P"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norsano.randomcams\n' \
  "$APP/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
[ -f "$T/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.webcams.example -ext SAN=dns:api.webcams.example,dns:api.norsano.com,dns:api.publisher.example,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$T/standin.p12" -storepass changeit -keypass changeit
