#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: puts the AARs' classes on the class path (the build's classes;
# androidx.test:monitor's in the test classes), merges their assets, and compiles the app's res/ with every AAR's res/
# through Debian's aapt, which writes R for the app and each library package, and the resources Robolectric loads.
set -euo pipefail
base=$1 out=$2
res=() pkgs=()
mkdir -p "$out/classes" "$out/test-classes" "$out/assets" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        dest=$out/classes
        case "$aar" in */androidx.test.monitor-*) dest=$out/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -A "$out/assets" -F "$out/resources.ap_"
