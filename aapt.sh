#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the AARs that
# copy-dependencies left in target/aar onto the class paths, makes R.java for the app and
# each library with Debian's aapt, compiles it, and writes Robolectric's test_config.
set -eu
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $target/classes $target/test-classes/com/android/tools $target/r
res=()
packages=()
for aar in $target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own androidx.test AARs belong to the tests alone.
    case $(basename "$aar") in
        androidx.*) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    [ "$out" = $target/test-classes ] && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
    packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    -I $framework \
    --extra-packages "$extra" \
    -J $target/r \
    -F $target/resources.ap_
javac -nowarn -d $target/classes $(find $target/r -name R.java)
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=mobi.meldatix
EOF
