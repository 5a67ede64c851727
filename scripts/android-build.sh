#!/usr/bin/env bash
# Android steps of the Maven build (pom.xml), run from the project's root folder.
#   resources FRAMEWORK_APK: unpacks the copied AARs (classes into target/classes, or target/test-classes for test-only
#                            ones) and has aapt make R and the resource apk from src/main/res and the AARs' res.
#   test-config STOREPASS:   writes Robolectric's test_config.properties, and the key store and hosts file that let
#                            the tests reach the backend stand-in (stubs/backend) as backend.example on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target

unpack() { # unpack AAR CLASSES_DIR: classes.jar and libs/*.jar into CLASSES_DIR, the rest under target/aar
   local dir=$target/aar/$(basename "$1" .aar)
   mkdir -p "$dir"
   unzip -qo "$1" -d "$dir"
   for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
   done
   return 0
}

case "$1" in
resources)
   framework=$2
   rm -rf $target/aar $target/generated-sources/r
   mkdir -p $target/aar $target/classes $target/test-classes $target/generated-sources/r
   res=(-S src/main/res)
   packages=()
   for aar in $target/aars/main/*.aar; do
      unpack "$aar" $target/classes
      dir=$target/aar/$(basename "$aar" .aar)
      if [ -d "$dir/res" ]; then
         # aapt v1 takes only the long form of an id declaration
         grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
         res+=(-S "$dir/res")
         package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
         # androidx.cardview's R is kept in src/main/java
         [ "$package" = androidx.cardview ] || packages+=("$package")
      fi
   done
   for aar in $target/aars/test/*.aar; do
      [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" $target/test-classes
   done
   aapt package -f -m --auto-add-overlay \
      -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
      -I "$framework" -J $target/generated-sources/r -F $target/resources.ap_ \
      --extra-packages "$(IFS=:; echo "${packages[*]}")"
   ;;
test-config)
   storepass=$2
   root=$(pwd)
   mkdir -p $target/test-classes/com/android/tools
   cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$target/resources.ap_
android_custom_package=jp.renvomex.recoris
PROPERTIES
   [ -f $target/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -validity 3650 \
      -dname CN=backend.example -ext SAN=dns:backend.example -storetype PKCS12 \
      -keystore $target/backend.p12 -storepass "$storepass" -keypass "$storepass" 2>/dev/null
   printf '127.0.0.1 backend.example\n127.0.0.1 localhost\n127.0.0.1 %s\n' "$(uname -n)" > $target/hosts
   ;;
*)
   echo "usage: $0 resources FRAMEWORK_APK | test-config STOREPASS" >&2
   exit 2
   ;;
esac
