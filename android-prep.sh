#!/bin/bash
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin listed the resolved AARs in target/aars.txt.
#  1. unpack each AAR to target/aar/; put its classes.jar (+ libs/*.jar) into target/classes,
#     where javac and surefire see them;
#  2. Debian's aapt (v1, API 29) merges src/main/res with the libraries' res/ into target/resources.ap_
#     and writes the app's R.java (+ R.txt);
#  3. each library gets an R class holding the symbols of its R.txt with the ids aapt just assigned;
#  4. Robolectric (binary resources) finds the APK through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target R=$PWD/target/generated-sources/r
rm -rf "$R" "$T/r-txt"; mkdir -p "$R" "$T/r-txt" "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"
res=()
IFS=: read -ra aars < "$T/aars.txt" || true    # one line, no trailing newline
for aar in "${aars[@]}"; do
  g=${aar%/*/*/*}; d="$T/aar/${g##*/}.$(basename "$aar" .aar)/"    # e.g. target/aar/appcompat.appcompat-1.3.1/
  if [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    # aapt2-only syntax in library resources -> aapt v1 syntax
    find "$d" -path '*/res/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
  fi
  if [ -d "${d}res/navigation" ]; then echo "android-prep: not using res/ of $(basename "$d") (navigation resources need aapt2)"
  elif [ -d "${d}res" ]; then res+=(-S "${d}res"); fi
  pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "${d}AndroidManifest.xml")
  if [ -s "${d}R.txt" ]; then cat "${d}R.txt" >> "$T/r-txt/$pkg"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $([ -d src/main/assets ] && echo -A src/main/assets) "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R" --output-text-symbols "$T" -F "$T/resources.ap_"
for f in "$T"/r-txt/*; do
  pkg=$(basename "$f"); mkdir -p "$R/${pkg//.//}"
  sort -k2,2 -s "$f" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
    !(($2 " " $3) in id) || seen[$2 " " $3]++ { next }
    $2 != type { if (type) print "  }"; type = $2; print "  public static final class " type " {" }
    { print "    public static " $1 " " $3 " = " id[$2 " " $3] ";" }
    END { if (type) print "  }"; print "}" }' "$T/R.txt" - > "$R/${pkg//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galtarel.android
EOF
