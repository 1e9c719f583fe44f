#!/bin/bash
# Runs in generate-sources: unpacks the AARs that maven-dependency-plugin copied into target/aar
# (their classes go to target/classes, androidx.test's to target/test-classes), then has aapt make
# R for the app and for appcompat's packages, and the binary resource apk that Robolectric loads.
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
cd "$target/aar"
for aar in *.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir "$dir"
        (cd "$dir" && jar xf "../$aar")
    fi
    out=$target/classes
    case $aar in androidx.test*) out=$target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && jar xf "$target/aar/$dir/classes.jar" && rm -rf META-INF)
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" \
    -S "$target"/aar/com.android.support.appcompat-v7-*/res \
    -S "$target"/aar/com.android.support.support-compat-*/res \
    -S "$target"/aar/com.android.support.coordinatorlayout-*/res \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
