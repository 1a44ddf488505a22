#!/usr/bin/env bash
# Compiles the app's res with the res of every AAR that libs unpacked: R.java for the app and for
# each library package that has resources (same ids everywhere), and the resources apk Robolectric loads.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
for d in ../libs/target/aar/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/resources.ap_
