#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied to target/aars/repo, puts their classes into
# target/classes, and generates R with Debian's aapt from src/main/res and the libraries' res folders.
set -euo pipefail
base=$1; target=$2; framework=$3
cd "$target/aars"
mkdir -p "$target/classes" "$target/generated-sources/r"
for f in $(find repo -name '*.aar'); do
    d=x/$(dirname "$f" | cut -d/ -f2-)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$target/classes" ; fi
done
rm -rf "$target/classes/META-INF"
mkdir -p vpi
unzip -qo "$(find repo -name '*.apklib')" -d vpi
# Its private hasDividerBeforeChildAt(int) clashes with a hidden method of android-all.
sed -i 's/hasDividerBeforeChildAt(/vpiHasDividerBeforeChildAt(/g' vpi/src/com/viewpagerindicator/IcsLinearLayout.java
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S vpi/res \
    -S x/com/android/support/support-compat/28.0.0/res -S x/com/android/support/support-media-compat/28.0.0/res \
    -S x/com/android/support/coordinatorlayout/28.0.0/res \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.viewpagerindicator
