#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes), compiles the app's and the
# libraries' resources with Debian's aapt into R and target/app.ap_ (read by Robolectric), and
# writes each library's own R, which reaches the same ids through the app's R.
set -euo pipefail
T=$1
G=$T/generated-sources/r
rm -rf "$T/aar" "$G"
mkdir -p "$T/aar" "$G" "$T/classes"
res=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/>, nor a format on a redeclared android: attr, nor a
    # layout's "@id/" reference to an id declared further down.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    awk '{print $2}' "$d/R.txt" >> "$T/aar/$p.types"
  fi
done
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$G" -F "$T/app.ap_"
sed -i 's/public static final class/public static class/' "$G/nl/bridatec/admin/R.java"
for f in "$T"/aar/*.types; do
  p=$(basename "$f" .types)
  mkdir -p "$G/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    sort -u "$f" | while read -r t; do echo "  public static class $t extends nl.bridatec.admin.R.$t {}"; done
    echo "}"; } > "$G/${p//.//}/R.java"
done
