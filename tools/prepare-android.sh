#!/bin/bash
# Does what the Android Gradle plugin would: puts the classes of the AAR dependencies (copied to
# target/aars by Maven) into target/classes, and makes with Debian's aapt the R classes of the app
# and of every AAR with resources, plus the resource apk (target/app.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  # Native libraries (jni/) can't load on the JVM and are left out.
  if unzip -Z1 "$aar" 'jni/*' >/dev/null 2>&1; then unzip -qqo "$aar" -d "$dir" -x 'jni/*'
  else unzip -qqo "$aar" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) predates two forms that aapt2-era AARs use: <id name=.../> in values, and
    # the API 31 attribute android:lStar, which is declared as an app attribute in its place.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="compat_android_lStar" format="float"/>|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/app.ap_"

# Library bytecode names the styleable indexes of android:lStar as *_android_lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i 's/_compat_android_lStar/_android_lStar/g' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
