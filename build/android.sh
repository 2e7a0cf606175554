#!/usr/bin/env bash
# Part of the Maven build (generate-sources): what the Android Gradle plugin would do for this app.
# 1. Each AAR that Maven copied into target/aar/{main,test} is unpacked; its classes go onto the
#    class paths (target/classes, or target/test-classes for the test-only ones).
# 2. Debian's aapt makes R (package fr.selnora.atelier, and one R per library package) from the
#    app's manifest and resources with those of the libraries, and packs the resource APK.
# 3. Robolectric's config names that manifest and APK, so that tests load the app's own resources.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
packages=()
resources=()

unpack() { # aar, class folder
    local aar=$1 classes=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # 11: the jar holds nothing but its manifest. META-INF/*.kotlin_module lets Kotlin find top-level functions.
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 reads neither <id name=…/> nor android:lStar (API 31; the library declares its own lStar).
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' {} +
        fi
        touch "$dir/.done"
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resources+=(-S "$dir/res"); fi
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^fr\.selnora\.atelier$' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
    -I "$framework" --custom-package fr.selnora.atelier --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=fr.selnora.atelier
EOF
