#!/usr/bin/env bash
# Build step (run by pom.xml): unpacks each AAR in target/aar, puts its classes into target/classes,
# and runs Debian's aapt over the app's and the AARs' resources, making R.java for the app and each
# library, the resource package and the test config through which Robolectric finds them.
# Usage: tools/aapt.sh <project dir> <framework-res.apk>
set -e
base=$1 framework=$2
cd "$base/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
	n=aar-unpacked/$(basename "$a" .aar)
	unzip -qo "$a" -d "$n"
	[ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d classes -x 'META-INF/*'
	[ -d "$n/res" ] && res+=(-S "$n/res")
	[ -s "$n/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)")
done
app=$base/src/main
assets=()
[ -d "$app/assets" ] && assets=(-A "$app/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
	-M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" "${assets[@]}" \
	-I "$framework" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.renvinor.jaelani\n' \
	"$app/AndroidManifest.xml" "$PWD/resources.ap_" "$app/assets" > test-classes/com/android/tools/test_config.properties
