#!/usr/bin/env bash
# Builds the app and runs its tests; see README.
#   build/build.sh test              build, then run the tests (Maven Surefire under Robolectric)
#   build/build.sh compile           build only
#   build/build.sh start [TARGET]    start the app under Robolectric and save a PNG of the screen;
#                                    TARGET is an activity class or a "college://" route
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
MVN="mvn -q -B ${MVN_OPTS:-}"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  (apt-get update -qq || true) && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# 1. AARs: resolve, unzip, merge their classes into one jar, keep res and manifests
mkdir -p "$T"
if [ ! -f "$T/aar/stamp" ] || [ pom.xml -nt "$T/aar/stamp" ]; then
  rm -rf "$T/aars" "$T/aar"
  $MVN dependency:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId=true -DoutputDirectory="$T/aars"
  mkdir -p "$T/aar/classes"
  for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar/classes" -x 'META-INF/*' 2>/dev/null || true; done
    # Kotlin finds a jar's top-level functions (extensions such as viewModelScope) through its
    # META-INF/*.kotlin_module, kept under a name per AAR
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] || continue
      for m in $(unzip -Z1 "$j" 2>/dev/null | grep '^META-INF/.*\.kotlin_module$' || true); do
        mkdir -p "$T/aar/classes/META-INF"; unzip -p "$j" "$m" > "$T/aar/classes/META-INF/$(basename "$d")-$(basename "$m")"
      done
    done
    # Debian's aapt takes <item type="id"> but not the newer <id> tag
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  done
  (cd "$T/aar/classes" && jar cf "$T/aar/aar-classes.jar" .)
  touch "$T/aar/stamp"
fi

# 2. the sources that build/excludes.txt leaves in, mirrored as links
rm -rf "$T/src-in"; mkdir -p "$T/src-in"
python3 build/mirror.py src/main/java "$T/src-in" build/excludes.txt

# 3. R classes and the resource table (every AAR package and every package that uses its own R)
PKGS=$(python3 build/rpackages.py "$T/src-in" "$T"/aar/*/AndroidManifest.xml)
RES=""
for d in "$T"/aar/*/res; do [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && RES="$RES -S $d"; done
rm -rf "$T/gen"; mkdir -p "$T/gen"
aapt package -f -m -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res $RES $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --custom-package com.dortefen.jiuyetong --extra-packages "$PKGS" -F "$T/resources.ap_"
mkdir -p "$T/gen-test-res/com/android/tools"
cat > "$T/gen-test-res/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.dortefen.jiuyetong
PROPS

case "${1:-test}" in
  compile) $MVN test-compile ;;
  test) mvn -B ${MVN_OPTS:-} test ;;
  start) $MVN test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.target="${2:-}" -Dstart.params="${3:-{\}}" \
           -Dstart.out="${START_OUT:-$T/screen.png}" -Djiuyetong.map.data="$ROOT/stubs/map/map-data.json" \
           -DtrimStackTrace=false -Dsurefire.useFile=false
         echo "screenshot: ${START_OUT:-$T/screen.png}" ;;
esac
