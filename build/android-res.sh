#!/usr/bin/env bash
# Android part of the Maven build (no Gradle, no aapt2): unzips the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class path (target/classes, target/test-classes), patches their
# res/ for Debian's aapt 1, links the app's resources with them into target/android/app.ap_, writes R for the app
# and for each library, and writes Robolectric's test_config.properties.
# Usage: android-res.sh <basedir> <package>
set -euo pipefail
base=$1
pkg=$2
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
ex="$t/aar-x"
rm -rf "$ex" "$t/generated-sources/r" "$t/android"
mkdir -p "$ex" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/android" \
  "$t/generated-test-resources/robolectric/com/android/tools"

# Patches aapt2-style AAR resources so that aapt 1 accepts them (the app's own res is written clean).
patch_res() {
  local res=$1
  find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -type f -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[^>]*></id>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)"( format="[^"]*")?>([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\3</item>#g' {} +
  # an android: attr redeclared with a format inside a declare-styleable
  find "$res" -path '*/values*/*.xml' -type f -exec sed -i -E \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$res" -type f -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

unpack() { # <scope> <classes dir>
  local scope=$1 out=$2 a d
  for a in "$t/aar/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d="$ex/$scope/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$out"; done
    [ -d "$d/res" ] && patch_res "$d/res"
  done
  return 0
}
unpack main "$t/classes"
unpack test "$t/test-classes"
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw"
  -F "$t/android/app.ap_" -J "$t/generated-sources/r" --output-text-symbols "$t/android")
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
for d in "$ex"/main/*/res; do [ -d "$d" ] && args+=(-S "$d"); done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
aapt "${args[@]}"

# One R class per library package, from the AARs' R.txt, with the app's ids (what aapt gives the merged table).
declare -A txt=()
for d in "$ex"/main/*; do
  [ -f "$d/R.txt" ] || continue
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$lp" ] && [ "$lp" != "$pkg" ] && txt[$lp]="${txt[$lp]:-} $d/R.txt"
done
for lp in "${!txt[@]}"; do
  mkdir -p "$t/generated-sources/r/${lp//.//}"
  # shellcheck disable=SC2086
  sort -u ${txt[$lp]} | awk -v p="$lp" '
    FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    { k = $2 " " $3; if (k in v) { ty[$2] = 1; line[$2] = line[$2] "    public static " ($1 == "int[]" ? "final int[] " : "final int ") $3 " = " v[k] ";\n" } }
    END { print "package " p ";\npublic final class R {"; for (x in ty) print "  public static final class " x " {\n" line[x] "  }"; print "}" }
  ' "$t/android/R.txt" - > "$t/generated-sources/r/${lp//.//}/R.java"
done

cat > "$t/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/android/app.ap_
android_custom_package=$pkg
EOF
