#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied (their classes into target/classes, the
# test AARs' into target/test-classes), links the app's and the AARs' resources and assets with
# Debian's aapt into target/resources.ap_ (the apk Robolectric loads), writes the AARs' R classes
# into target/generated-sources/aapt, and makes the bot server stand-in's key (target/stub.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$out" = "$T/classes" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$package" != androidx.core ]; then packages+=("$package"); fi
    if [ -d "$dir/res" ]; then
      # aapt v1 reads ids only as <item type="id"/>, not aapt2's <id/>
      find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
    fi
  fi
done

aapt package -f -x -M stubs/android-res/AndroidManifest.xml -S stubs/android-res/res \
  -I "$FRAMEWORK" -F "$T/android-stub.apk"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -I "$T/android-stub.apk" --custom-package androidx.core --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

if [ ! -f "$T/stub.p12" ]; then
  keytool -genkeypair -alias minibot -keyalg RSA -keysize 2048 -validity 3650 -dname CN=minibot.example \
    -ext SAN=dns:minibot.example,dns:mbot.example -keystore "$T/stub.p12" -storetype PKCS12 \
    -storepass minibot -noprompt 2>/dev/null
fi
