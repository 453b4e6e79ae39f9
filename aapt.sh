#!/bin/bash
# Unpacks the support-library AARs into the class path and links their resources with the app's
# through Debian's aapt, which writes R.java and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" src/main/assets target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$out/$name"
    unzip -q -o "$aar" -d "$out/$name"
    classes=target/classes
    case "$name" in androidx.test*) classes=target/test-classes ;; esac
    [ -f "$out/$name/classes.jar" ] && unzip -q -o "$out/$name/classes.jar" -d "$classes"
    [ -d "$out/$name/res" ] && res+=(-S "$out/$name/res")
    if [ -s "$out/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf target/classes/META-INF target/test-classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    ${extra:+--extra-packages "$extra"} -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
