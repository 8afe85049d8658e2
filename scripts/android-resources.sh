#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the AARs' classes on the class paths, makes R.java
# (app and library packages) and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/res

unpack_classes() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$tmp"
  done
}
unpack_classes $T/aar/main $T/classes
unpack_classes $T/aar/test $T/test-classes

# Library resources, patched for aapt v1, longest R.txt first
libs=()
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  find "$dir/res" -name '*.xml' -exec sed -i -E 's/(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  libs+=("$(wc -l < "$dir/R.txt" 2>/dev/null || echo 0) $dir")
done
args=(); pkgs=()
while read -r _ dir; do
  [ -n "$dir" ] || continue
  args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < <(printf '%s\n' "${libs[@]}" | sort -rn)
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=np.com.softwel.cosmos_csm
PROPS
