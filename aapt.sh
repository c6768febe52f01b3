#!/bin/bash
# Maven puts no AAR on a classpath: unpacks the AARs that the pom copied into target/aar (their jars
# into the main or test classes), then makes R for the app and each library with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=()
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    mkdir -p $out
    for aar in aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        d=${aar%.aar}
        rm -rf "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p generated-sources/r assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
