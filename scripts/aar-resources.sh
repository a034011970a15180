#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies that Maven copied into target/aar,
# puts their classes on the class path (target/classes; androidx test AARs into target/test-classes),
# and runs Debian's aapt over the app's and the AARs' resources. aapt writes R.java for the app
# package and for each AAR package (target/generated-sources/r) and the resource apk that
# Robolectric reads (target/resources.ap_). Also makes the map-service stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res="$1"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$(basename "$aar")" in
    androidx.*) classes="$target/test-classes" ;;
    *) classes="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The map-service stand-in serves HTTPS with a self-signed certificate for its three host names;
# the app's JVM trusts it through truststore.p12.
cert="$target/mapservice"
if [ ! -f "$cert/truststore.p12" ]; then
  mkdir -p "$cert"
  keytool -genkeypair -noprompt -alias mapservice -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=maps-service.example" \
    -ext "SAN=dns:api.maps-service.example,dns:maps-service.example,dns:maps.example" \
    -storetype PKCS12 -keystore "$cert/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -noprompt -alias mapservice -keystore "$cert/server.p12" -storepass changeit \
    -file "$cert/server.cer"
  keytool -importcert -noprompt -alias mapservice -file "$cert/server.cer" \
    -storetype PKCS12 -keystore "$cert/truststore.p12" -storepass changeit
fi
