#!/bin/bash
# Called by pom.xml (generate-sources): puts each AAR's classes.jar onto the class paths (the test-only androidx.test
# ones onto the test class path), then links the app's res/ with the support libraries' res/ in one aapt run that
# writes R for the app and the support packages, and the resource apk that Robolectric reads
# (through com/android/tools/test_config.properties on the test class path).
set -e
T=${1:-target}; FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools src/main/assets
S=; P=
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $d in */androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ $out = $T/classes ] && [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I $FRAMEWORK_RES -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/resources.ap_
B=$(pwd)
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obvavik.shelat\n' \
  "$B/src/main/AndroidManifest.xml" "$B/src/main/assets" "$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
