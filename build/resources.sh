#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes into target/classes, test-only ones into
# target/test-classes), runs Debian's aapt on the app's and the AARs' resources to make
# the resource apk and the R classes, writes Robolectric's test config and the stand-in
# servers' TLS key and trust store.  Called by the pom: $1 = runtime AARs, $2 = all AARs.
set -euo pipefail
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stubs
main=":$1:"
res=""
pkgs=com.welrovik.ultralabtools
for aar in ${2//:/ }; do
  d=$T/aars/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  mkdir -p "$d/res"
  dest=$T/test-classes
  if [[ $main == *":$aar:"* ]]; then
    dest=$T/classes
    res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
done
[ -d example/res ] && res="-S example/res $res"
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welrovik.ultraweather
EOT
if [ ! -f $T/stubs/truststore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.forecast.example \
    -ext SAN=dns:api.forecast.example,dns:localhost -storetype PKCS12 -keystore $T/stubs/keystore.p12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stubs/keystore.p12 -storepass changeit -file $T/stubs/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stubs/stub.cer -storetype PKCS12 \
    -keystore $T/stubs/truststore.p12 -storepass changeit
fi
