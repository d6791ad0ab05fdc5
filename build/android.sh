#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin), from the project's folder. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes (so they are
# on the compile and test class paths), links the app's res with theirs through Debian's aapt into
# target/resources.ap_, writes R for every package, and tells Robolectric where both lie.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/ids/values" "$T/test-classes/com/android/tools"
res=()
pkgs=com.zenvarex.player
ids=$(mktemp)
for aar in "$T"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 reads no aapt2-only syntax: rewrite <id name=> and formats on android: attrs.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
    [ -f "$d/R.txt" ] && awk '$1 == "int" && $2 == "id" { print $3 }' "$d/R.txt" >> "$ids"
done
# Library layouts name ids declared in other libraries: declare them all once.
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    sort -u "$ids" | sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'
} > "$T/ids/values/ids.xml"
rm -f "$ids"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/ids" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$pkgs" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenvarex.lynkco
PROPS
