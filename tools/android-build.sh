#!/usr/bin/env bash
# Android build steps (after ../shared/build-recipe) without a Maven plugin; exec-maven-plugin runs this in generate-sources, in the project
# base dir, after maven-dependency-plugin copied the AARs to <target>/aar/{main,test}.
# Usage: android-build.sh <target dir> <aapt -I: a framework apk, or a dir holding its resources.arsc>
set -euo pipefail
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y $tool" >&2; exit 1; }; done
target=$1 platform=$2
manifest=$PWD/src/main/AndroidManifest.xml work=$target/aar/unpacked gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    d=$work/$scope/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # AAR classes go into the output dirs, where kotlinc, javac and surefire all see them
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
    [ "$scope" = main ] && [ -d "$d/res" ] || continue
    # aapt v1 predates the <id name=".."/> shorthand that newer libraries use
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework (API 29) lacks android:lStar: drop its declaration (restored in R below)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  done
done
# Manifest that aapt compiles (Robolectric's PackageManager reads the binary one in the apk): the app's, plus
# the ComponentActivity that ui-test-manifest would add, so createComposeRule() works too.
merged=$target/test-manifest/AndroidManifest.xml; mkdir -p "$(dirname "$merged")"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$manifest" > "$merged"
aapt package -f -m --auto-add-overlay -M "$merged" -S src/main/res "${res[@]}" -I "$platform" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$target/resources.ap_" -J "$gen"
# The app's R is the hand-written one (ids pinned by res/values/public.xml): check it, drop aapt's.
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1); generated=$gen/${app//.//}/R.java
ids() { # "type name decimal-id" per int field of an R.java; POSIX awk (Debian's awk is mawk: no strtonum)
  awk 'function num(s,  n, i) { if (s !~ /^0x/) return s + 0
         for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(s, i, 1))) - 1
         return n }
       /class [a-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i+1) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         s = $0; sub(/.*int /, "", s); split(s, kv, /[ =;]+/); printf "%s %s %d\n", t, kv[1], num(kv[2]) }' "$1" | sort
}
bad=$(comm -23 <(ids "src/main/java/${app//.//}/R.java") <(ids "$generated"))
[ -z "$bad" ] || { printf 'R.java ids not as packaged (fix res/values/public.xml):\n%s\n' "$bad" >&2; exit 1; }
rm -f "$generated"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: same index as ColorStateListItem_lStar
core=$gen/androidx/core/R.java
lstar=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core" | head -n1)
[ -z "$lstar" ] || grep -q ColorStateListItem_android_lStar "$core" || sed -i "0,/int ColorStateListItem_lStar/s//int ColorStateListItem_android_lStar = $lstar; public static final int ColorStateListItem_lStar/" "$core"
printf '%s\n' "android_merged_manifest=$merged" "android_resource_apk=$target/resources.ap_" \
  "android_custom_package=$app" > "$target/test-classes/com/android/tools/test_config.properties"
