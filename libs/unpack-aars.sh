#!/usr/bin/env bash
# unpack-aars.sh AARS CLASSES: unpacks each AAR in the folder AARS into AARS/<its name> (res, R.txt,
# AndroidManifest.xml, for the app's aapt step) and its classes.jar and libs/*.jar into CLASSES,
# leaving out their META-INF.
set -e
mkdir -p "$2"
for a in "$1"/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
done
rm -rf "$2/META-INF"
