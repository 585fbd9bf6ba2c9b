#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  aapt.sh <basedir> <build dir> <framework-res.apk> <java.home>
#  1. unpacks every AAR copied by maven-dependency-plugin into target/aars/x/<name>/
#  2. explodes their classes.jar (+ libs/*.jar) into target/classes (main scope) or target/test-classes (test-only)
#  3. copies each AAR's res/ into target/aar-res/<name>/res, dropping what API-29 framework-res lacks (android:lStar)
#  4. runs aapt over app res + all main AAR res: target/viska-res.apk and R.java for each library package
#  5. checks the hand-written R.java of the app against the ids aapt assigned (public.xml pins them)
set -euo pipefail
BASE=$1; T=$2; FW=$3; JH=$4
JAR="$JH/bin/jar"; [ -x "$JAR" ] || JAR=jar
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk not found at $FW: apt-get install android-framework-res" >&2; exit 1; }

X=$T/aars/x; RES=$T/aar-res; GEN=$T/generated-sources/aapt-r
rm -rf "$X" "$RES" "$GEN"; mkdir -p "$X" "$RES" "$GEN" "$T/classes" "$T/test-classes"

explode() { # <jar> <dest dir>
  local abs; abs=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
  (cd "$2" && "$JAR" xf "$abs" && rm -f META-INF/MANIFEST.MF)
}

pkgs=(); sflags=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  scope=test; [ -f "$T/aars/main/$name.aar" ] && scope=main
  d=$X/$name; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$aar")
  dest=$T/test-classes; [ $scope = main ] && dest=$T/classes
  [ -f "$d/classes.jar" ] && explode "$d/classes.jar" "$dest"
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && explode "$l" "$dest"; done
  [ $scope = main ] || continue
  # library package (for its R class) if the library declares resources
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$RES/$name"; cp -r "$d/res" "$RES/$name/res"
    sflags+=(-S "$RES/$name/res")
  fi
done

# AAR res/ is written for aapt2; Debian's aapt is aapt1 and framework-res.apk is API 29:
#  - aapt2's short form <id name="x"/> -> <item name="x" type="id"/>
#  - drop references to framework attributes newer than API 29: androidx.core declares
#    <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem.
grep -rlE '<id name=|android:lStar' "$RES" | while read -r f; do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g
             s#<attr name="android:lStar"[^>]*/>##g; s#android:lStar="[^"]*"##g' "$f"
done

extra=$(IFS=:; echo "${pkgs[*]}")
# framework-res.apk is API 29: aapt gets a copy of the manifest without the attributes it does not know yet
mkdir -p "$T/aapt-manifest"; sed -E 's# android:(localeConfig|dataExtractionRules|foregroundServiceType)="[^"]*"##g' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${sflags[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FW" \
  --min-sdk-version 26 --target-sdk-version 35 \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$T/viska-res.apk"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which the
# lStar filter above removed: alias it to the library's own (app-namespace) lStar attribute index.
find "$GEN" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +

# every field a library's R.txt declares should exist in its generated R class (else NoSuchFieldError if used).
# Old AARs' R.txt also lists their dependencies' resources of that time (autofill 1.0.0 names two colours that
# androidx.core no longer has): warn only.
for d in "$X"/*/; do
  [ -s "$d/R.txt" ] && [ -f "$T/aars/main/$(basename "$d").aar" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  miss=$(comm -23 <(awk '{print $3}' "$d/R.txt" | sort -u) \
                  <(grep -oE 'public static (final )?int(\[\])? [A-Za-z0-9_]+' "$GEN/${p//.//}/R.java" | awk '{print $NF}' | sort -u))
  [ -z "$miss" ] || echo "aapt.sh: WARNING: $p R lacks:" $miss >&2
done

# the app keeps its hand-written R.java (ids pinned by public.xml): check it against aapt's, then drop aapt's copy
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$T/aapt-app-r"; mv "$GEN/${APP//.//}/R.java" "$T/aapt-app-r/R.java"; find "$GEN" -type d -empty -delete
while IFS='=' read -r n v; do
  grep -qE "int $n=$v;" "$T/aapt-app-r/R.java" || { echo "aapt.sh: hand-written R.$n=$v is not what aapt assigned (pin it in public.xml)" >&2; exit 1; }
done < <(grep -oE 'int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "$BASE/src/main/java/${APP//.//}/R.java" | sed -E 's/int ([^ =]+) *= *(0x[0-9a-fA-F]+)/\1=\2/')
echo "aapt: $(ls "$RES" | wc -l) AAR res dirs, R for ${#pkgs[@]} library packages: $extra"
