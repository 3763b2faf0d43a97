#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources).
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
BASEDIR=${BASEDIR:-$(pwd)}
TARGET=${TARGET:-$BASEDIR/target}
AARS=$TARGET/aars
OUT=$TARGET/aapt
GEN=$TARGET/generated-sources/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

rm -rf "$AARS" "$OUT" "$GEN" "$TARGET/test-aar-classes"
mkdir -p "$AARS" "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-aar-classes"

# 1 + 2: unzip AARs; classes.jar (+libs/*.jar) -> target/classes; test AAR classes -> target/test-aar-classes
for aar in "$TARGET"/aar-files/*.aar; do
  d=$AARS/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && unzip -q -o "$aar")
  [ -f "$d/classes.jar" ] || { echo "no classes.jar in $aar" >&2; exit 1; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$TARGET/classes"
  done
done
for aar in "$TARGET"/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o -p "$aar" classes.jar > "$OUT/tmp.jar"
  unzip -q -o "$OUT/tmp.jar" -d "$TARGET/test-aar-classes"
  rm -f "$OUT/tmp.jar"
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-aar-classes/META-INF/MANIFEST.MF"

# 3a. adapt the AAR resources to aapt v1 + the API 29 framework
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' > "$OUT/framework-names.txt"
: > "$OUT/removed-styleable-attrs.txt"
perl "$(dirname "$0")/aar-res-fix.pl" "$OUT/framework-names.txt" "$OUT/removed-styleable-attrs.txt" "$AARS"/*/res

# 3b. aapt: app R.java + R.txt (final ids) + resources.ap_ (binary resources, assets) for Robolectric
res_args=(-S "$BASEDIR/src/main/res")
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
lib_r=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
  [ -s "$d/R.txt" ] && lib_r+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
done
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# 3c. R.java for every AAR package (e.g. androidx.media3.ui.R, androidx.appcompat.R): library code reads them
perl "$(dirname "$0")/lib-r.pl" "$OUT/R.txt" "$GEN" "${lib_r[@]}"
echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs, $(( ${#lib_r[@]} )) library R classes -> $OUT/resources.ap_"
