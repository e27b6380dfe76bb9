#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources).
# 1. Maven cannot put an AAR on a class path: unpack classes.jar of every AAR that
#    maven-dependency-plugin copied into target/aar/main (-> target/classes) and
#    target/aar/test (-> target/test-classes).
# 2. aapt: AndroidManifest.xml + res/ -> R.java (target/generated-sources/aapt)
#    and the resource apk that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null 2>&1 && [ -f "$fw" ] || {
  echo "android-prep.sh: needs Debian packages aapt and android-framework-res" >&2; exit 1; }

unpack() { # $1: folder of .aar files, $2: class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack target/aar/main target/classes
unpack target/aar/test target/test-classes

rm -rf target/generated-sources/aapt
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" \
  -J target/generated-sources/aapt -F target/resources.ap_
