#!/bin/bash
# Run by maven-antrun (generate-sources). usage: android-prep.sh BASEDIR TARGETDIR
#  1. explodes every AAR copied by dependency:copy-dependencies (target/aar-main, target/aar-test);
#     classes.jar + libs/*.jar go into target/classes (test AARs: target/test-classes)
#  2. patches the AAR res for Debian's aapt v1 (drops -v30+ folders; tools/aapt1-patch.py: <id>, lStar,
#     <macro>, android: attr formats, fraction dimens, forward @id references)
#  3. one `aapt package`: app res first, then every AAR res (--auto-add-overlay) -> target/resources.ap_,
#     linked with a test manifest (+ androidx.activity.ComponentActivity); tools/gen-r.py then writes an
#     R.java per AAR package into target/generated-sources/r from aapt's merged R.txt (none for the app's
#     own package: the app has hand-written R classes, res/values/public.xml pins their ids)
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
X=$T/aar-exploded; GEN=$T/generated-sources/r
command -v aapt >/dev/null || { echo "android-prep: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

# --- 1. explode (only when the set of AAR files changed) ---------------------------------------
stamp=$( (cd "$T" && ls aar-main/*.aar aar-test/*.aar 2>/dev/null) | md5sum | cut -d' ' -f1)
if [ "$(cat "$X/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$X" "$T/classes" "$T/test-classes"
  resdirs=()
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T"/aar-$scope/*.aar; do
      [ -e "$aar" ] || continue
      d=$X/$scope/$(basename "$aar" .aar)
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -q -o "$j" -d "$out"; fi
      done
      rm -f "$out/module-info.class"
      if [ -d "$d/res" ]; then
        # folders for API > 29 reference framework resources that the API 29 framework-res.apk lacks
        find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
        resdirs+=("$d/res")
      fi
    done
  done
  # --- 2. text patches for aapt v1 (<id>, lStar, android: attr formats, <macro>) ---
  python3 "$BASE/tools/aapt1-patch.py" "${resdirs[@]}"
  echo "$stamp" > "$X/.stamp"
fi

# --- 3. aapt: one call for the app and every AAR ---------------------------------------------------
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$MANIFEST")
TEST_MANIFEST=$T/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$TEST_MANIFEST")"
# the .ap_ only serves Robolectric: add what ui-test-manifest would (createComposeRule needs it)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$MANIFEST" > "$TEST_MANIFEST"
args=(package -f --auto-add-overlay -M "$TEST_MANIFEST" -I "$FW" -F "$T/resources.ap_")
[ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
for d in "$X"/main/* "$X"/test/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
done

rm -rf "$GEN" "$T/r-txt" && mkdir -p "$GEN" "$T/r-txt"
aapt "${args[@]}" --output-text-symbols "$T/r-txt" -J "$T/r-txt" 2>&1 | { grep -v 'has no default translation' || true; }
# No --extra-packages: with it Debian's aapt rewrites the whole merged R.java (3 MB with material) once per
# package, all into the same flat DIR/R.java (16-28 s for ~80 packages). Instead aapt writes R.txt once (the
# merged table) and each AAR package gets the symbols of its own R.txt with the merged ids; the app's own
# package gets none (it has hand-written R classes, public.xml pins ids).
python3 "$BASE/tools/gen-r.py" "$T/r-txt/R.txt" "$GEN" "$APP_PKG" "$X"/main/* "$X"/test/*

# --- 4. Robolectric's config --------------------------------------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$X"/main | wc -l) main + $(ls "$X"/test 2>/dev/null | wc -l) test AARs, $(find "$GEN" -name R.java | wc -l) R classes, $(stat -c %s "$T/resources.ap_") bytes resources.ap_"
