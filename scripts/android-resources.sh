#!/usr/bin/env bash
# Unpacks the Android libraries (aar) that Maven copied to target/aar-files, puts their classes in
# target/classes, and links the app's and the libraries' resources with aapt into one resource apk
# (target/resources.ap_) and the R classes (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OWN_PACKAGES="com.alletec.doris.ui:com.alletec.doris.ext.audioonly:com.telrorix.video:com.telrorix.shield.downloads:com.telrorix.widget"

rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r

res_args=()
packages="$OWN_PACKAGES"
for aar in target/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="target/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 wants ids declared as items
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then
        packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I "$FRAMEWORK" \
    --extra-packages "$packages" \
    -J target/generated-sources/r \
    -F target/resources.ap_
