#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the classpath, and runs Debian's aapt to make R and the
# binary resources that Robolectric loads. Called by Maven at generate-sources.
# Args: <app package> <extra app R packages, colon-separated>
set -euo pipefail
APP_PKG=$1
EXTRA=$2
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/android/com/android/tools

main_list=$(tr ':' '\n' < $T/aars-main.txt | grep -v '^$' || true)
all_list=$(tr ':' '\n' < $T/aars-all.txt | grep -v '^$' || true)

res_dirs=()
lib_pkgs=()
for aar in $all_list; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects two AAPT2-only forms
    if ls "$dir"/res/values*/*.xml >/dev/null 2>&1; then
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml
      sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' "$dir"/res/values*/*.xml
    fi
  fi
  if grep -qxF "$aar" <<< "$main_list"; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$out" 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ]; then
    slash=${pkg//./\/}
    if [ "$(unzip -p "$dir/classes.jar" "*.class" 2>/dev/null | grep -a -c "$slash/R\\$" || true)" != 0 ]; then
      lib_pkgs+=("$pkg")
    fi
  fi
done

extra=$EXTRA
for p in "${lib_pkgs[@]}"; do extra="$extra:$p"; done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_dirs[@]}" "${assets[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/resources.ap_

root=$(pwd)
cat > $T/generated-test-resources/android/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
