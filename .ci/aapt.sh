#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes go to target/classes, and one aapt run
# makes R for the app and for each library (target/generated-sources/r) and the resource table target/resources.ap_.
set -e
rm -rf target/aar-x target/generated-sources/r && mkdir -p target/aar-x target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aars/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
