#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plugin for (run by the pom in generate-sources):
# copies the sources less the excluded files, unpacks the AARs, compiles the resources with Debian's aapt
# (R classes and the resources apk Robolectric reads), and builds libsqliteX.so, an empty stand-in for the
# SQLite bindings' native library (stubs/org/sqlite/database does the work on android.database.sqlite).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources without the excluded files (the exclude list is in the pom)
rm -rf "$T/java-src"; mkdir -p "$T/java-src"
cp -r src/main/java/. "$T/java-src/"
(cd "$T/java-src" && shopt -s nullglob && rm -rf $EXCLUDED_SOURCES)

# 2. unpack the AARs and make their resources readable for aapt1
unpack() { # $1 folder of .aar files, $2 where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/$name" ] && continue
    mkdir -p "$T/aar/$name"; unzip -q -o "$aar" -d "$T/aar/$name"
    for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
    done
    if [ -d "$T/aar/$name/res" ]; then
      find "$T/aar/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    fi
  done
}
mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
unpack "$T/aars" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"

# 3. resources: every @+id declared once up front, app res first, then each library's
RES=(-S src/main/res)
PKGS=()
for dir in "$T"/aar/*/; do
  name=$(basename "$dir")
  grep -qx "$name" <(ls "$T/aars" | sed 's/\.aar$//') || continue
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/gen-res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/gen-res/values/ids.xml"
RES+=(-S "$T/gen-res")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 4. where Robolectric finds the manifest and the resources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=by.evmetia.tsd
PROPS

# 5. the bindings' native library, loaded by DB's constructor
mkdir -p "$T/native"
[ -f "$T/native/libsqliteX.so" ] || echo 'void sqliteX_stand_in(void) {}' | gcc -shared -fPIC -x c - -o "$T/native/libsqliteX.so"
