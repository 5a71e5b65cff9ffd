#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin listed, puts their
# classes on the class paths, makes R with Debian's aapt and writes Robolectric's test config.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
pkgs=()
n=0
unpack() { # AAR, class folder
    d=$t/aar/$((n++))
    mkdir -p "$d" "$2"
    (cd "$d" && jar xf "$1")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar" && rm -rf META-INF); fi
}
for a in $(tr ':' ' ' < "$t/aar-main.txt"); do
    unpack "$a" "$t/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    # androidx.core's attrs clash with support-compat's in aapt v1; its R still comes from --extra-packages.
    case $a in */androidx/core/core/*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
done
for a in $(tr ':' '\n' < "$t/aar-test.txt" | grep -vxFf <(tr ':' '\n' < "$t/aar-main.txt")); do
    unpack "$a" "$t/test-classes"
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calraren.dellwm527dfu
END
