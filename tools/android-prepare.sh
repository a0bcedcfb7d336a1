#!/bin/bash
# Build step run by Maven at generate-sources: unpacks the AARs onto the class path, compiles the resources
# with Debian's aapt into R and resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. AARs: classes onto the class path, res kept for aapt
packages=""
resdirs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out $T/aars/$scope
  for aar in $T/aar-files/$scope/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ $scope = test ] && [ -f "$T/aar-files/main/$name.aar" ]; then continue; fi
    dir=$T/aars/$scope/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out -x "META-INF/*" 2>/dev/null || true
      for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out -x "META-INF/*" 2>/dev/null || true; done
      if [ -d "$dir/res" ]; then
        # aapt v1 does not take two forms that aapt2 writes
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' {} +
      fi
      touch "$dir/.done"
    fi
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      resdirs+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
  done
done

# 2. R and the resource package
mkdir -p $T/generated-sources/r
appres=()
[ -d src/main/res ] && appres=(-S src/main/res)
# Robolectric's binary resource mode reads the assets from the resource package
[ -d src/main/assets ] && appres+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${appres[@]}" "${resdirs[@]}" \
  --custom-package it.norrezo.android.parkappy \
  --extra-packages "it.norrezo.android.appengine.library$packages" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

# 3. Robolectric's view of the resources
mkdir -p $T/test-classes/com/android/tools
{
  echo "android_resource_apk=$PWD/$T/resources.ap_"
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  [ -d src/main/assets ] && echo "android_merged_assets=$PWD/src/main/assets"
  echo "android_custom_package=it.norrezo.android.parkappy"
} > $T/test-classes/com/android/tools/test_config.properties
