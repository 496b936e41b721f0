#!/usr/bin/env bash
# The aapt step of the Maven build (pom.xml runs it in generate-sources; $1 is Capacitor's src/main).
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their res
# into one aapt run with Capacitor's res and the app's assets. aapt writes R.java for the app, Capacitor
# and each AAR package, and target/resources.apk, which Robolectric finds through test_config.properties.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S "$cap/res")
pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 takes <item type="id" name="x"/> where some AARs write <id name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case $pkg in
        androidx.coordinatorlayout|androidx.cardview) ;; # their R.java is in src/main/java
        *) pkgs+=":$pkg" ;;
    esac
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
    -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.daltezo.mobile
PROPS
