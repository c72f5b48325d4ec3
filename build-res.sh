#!/usr/bin/env bash
# Resource step of the build (run by pom.xml in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path, links
# src/main/res with the AARs' resources through Debian's aapt (writing R for com.beltetra and
# for each support package) and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aar-unpacked/$name
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	# androidx.test is Robolectric's own: its classes go on the test class path only.
	classes=$target/classes
	case "$name" in androidx.test.*) classes=$target/test-classes ;; esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$classes"
	fi
	case "$name" in androidx.test.*) continue ;; esac
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$package" ] && packages+=("$package")
done

assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" "${assets_args[@]}" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	-F "$target/beltetra.ap_" \
	--extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/beltetra.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.beltetra
PROPS
