#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AARs to target/aar.
# Maven puts no AAR on a class path, so this unpacks their classes into target/classes (test AARs
# into target/test-classes), then links src/main/res with the AARs' resources using Debian's aapt
# into target/resources.ap_, the package Robolectric loads, with the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/android-extra"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # aar, classes dir
    local dir="$T/aar-x/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    return 0
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# The libraries' resources, and their packages for R. aapt v1 rejects <id name="x"/> in values.
res_args=() packages=()
for dir in "$T"/aar-x/*; do
    [ -e "$T/aar/main/$(basename "$dir").aar" ] && [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Attributes newer than Debian's framework (API 29), with their platform ids, as a second
# package of type android.
extra="$T/android-extra"
mkdir -p "$extra/res/values"
cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <attr name="dataExtractionRules" format="reference" />
    <public type="attr" name="lStar" id="0x01010647" />
    <public type="attr" name="dataExtractionRules" id="0x0101063e" />
</resources>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$FRAMEWORK" -F "$extra/extra.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -I "$extra/extra.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# R.java is hand-written: every id in it must be the one aapt assigned.
ids() {
    awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
         /static (final )?int [A-Za-z_0-9]+ *= *0x/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); print cls "." l }' "$1" | sort
}
app_r="$T/generated-sources/r/com/example/magicplan/R.java"
missing=$(comm -23 <(ids src/main/java/com/example/magicplan/R.java) <(ids "$app_r"))
if [ -n "$missing" ]; then
    echo "R.java and aapt disagree on: $missing" >&2
    exit 1
fi
rm "$app_r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.magicplan
PROPS
