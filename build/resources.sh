#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs in target/aar, puts their classes in
# target/classes, turns their res into what Debian's aapt (linking against API 29) reads, links
# them with the app's res into target/resources.ap_, writes one full R (androidx.core) and a small
# R for every other library package, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
R=$T/generated-sources/r
rm -rf "$T/aar-x" "$R"
mkdir -p "$T/aar-x" "$T/classes" "$R"
dirs=()
packages=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -regextype egrep -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  dirs+=(-S "$d/res")
done

# Material's <macro name="m3_x">@y</macro>: each @macro/m3_x use becomes @y.
for f in "$T"/aar-x/*/res/values/values.xml; do
  grep -q '<macro ' "$f" || continue
  sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p' "$f" > "$T/macros.sed"
  sed -i '/<macro /d' "$f"
  grep -rl '@macro/' "${f%/values/values.xml}" | xargs sed -i -f "$T/macros.sed"
done

# API 29's framework lacks the "microphone" service type; Robolectric reads the source manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${dirs[@]}" \
  -I "$FW" -F "$T/resources.ap_" -m -J "$R" --custom-package androidx.core

full=$R/androidx/core/R.java
sed -i -E 's/public (static )?final class/public \1class/' "$full"
types=$(sed -n 's/^ *public static class \([a-z]*\) {$/\1/p' "$full")
for p in "${packages[@]}"; do
  [ "$p" = androidx.core ] && continue
  mkdir -p "$R/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends androidx.core.R.$t {}"; done
    echo "}"
  } > "$R/${p//.//}/R.java"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uk.co.lannevia.riderintercom
EOF
