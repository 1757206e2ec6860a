#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (main ones into target/classes, test-only ones into target/test-classes), makes R.java and the
# resources apk with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T="$1"
B="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/test/*.aar; do
	name="$(basename "$aar" .aar)"
	dir="$T/aar-unpacked/$name"
	dest="$T/test-classes"
	[ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
		# This aapt rejects <id name="x"/> in values files.
		find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} + 2>/dev/null || true
	fi
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
	done
	rm -rf "$dest/META-INF"
	if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		RES_ARGS+=(-S "$dir/res")
		PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
	-M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" \
	-I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=evremex.Android.WorkOrder
PROPS
