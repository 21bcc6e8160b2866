#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks every AAR that target/aars.txt lists, puts its classes
# into target/classes and runs Debian's aapt over the app's and the AARs' res/ to make R and the
# resource package that Robolectric loads. Skipped while nothing it reads has changed.
set -euo pipefail
T=target
[ -f $T/aar.stamp ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res -newer $T/aar.stamp)" ] && exit 0
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res) pkgs=() i=0
for aar in $(grep -o '/[^ ]*\.aar' $T/aars.txt); do
  d=$T/aar/$((i++))
  unzip -qo "$aar" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)")
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.velvatec.flexmonitor
END
touch $T/aar.stamp
