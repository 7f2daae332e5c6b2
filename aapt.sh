#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR to target/aar/:
#  1. unpacks each AAR to target/aar/<name>/ and its classes.jar into target/classes
#     (Maven puts no AAR on a class path; target/classes is on every compile and test class path);
#  2. compiles src/main/res plus every AAR's res with Debian's aapt (v1) against framework-res.apk
#     (API 29) into target/resources.ap_ (Robolectric's binary resources, see test_config.properties);
#  3. writes R.java for the app package and for every library package (--extra-packages) to
#     target/generated-sources/r (a source root through build-helper-maven-plugin).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target; AAR=$T/aar; RES=$T/res; GEN=$T/generated-sources/r
# start afresh: no classes or unpacked AARs of an earlier build (library or Kotlin versions may have changed)
rm -rf $T/classes $T/test-classes $AAR/*/ && mkdir -p $T/classes
S=(); PKGS=(); : > $AAR/classes.bin
for f in $AAR/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes && unzip -p "$j" >> $AAR/classes.bin
  done
  [ -d "$d/res" ] && S+=(-S "$d/res")
done
# an R class for each library package whose R some library code reads (aapt1's R.java files are big)
for m in $AAR/*/AndroidManifest.xml; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m")
  grep -aqF "${p//.//}/R\$" $AAR/classes.bin && PKGS+=("$p")
done
# aapt v1 knows no res/navigation/ (an aapt2-era type): compile a copy of src/main/res in which
# navigation graphs are res/xml/ files; R.navigation.<graph> is added as an alias of R.xml.<graph> below
rm -rf $RES && cp -r src/main/res $RES && NAV=()
for n in $RES/navigation*/; do
  x=$RES/xml${n#$RES/navigation}; mkdir -p "$x"
  for g in "$n"*.xml; do NAV+=("$(basename "$g" .xml)"); mv "$g" "$x"; done; rmdir "$n"
done
# aapt v1 also predates these idioms of aapt2-era resources; rewrite them in the copies:
#   <id name="x"/>                     -> <item type="id" name="x"/>   (lifecycle, savedstate)
#   <attr name="android:x" format=..>  -> <attr name="android:x"/>     (constraintlayout)
#   "@id/x" used before its "@+id/x"   -> "@+id/x"                    (appcompat, material, nav graphs)
find $AAR/*/res $RES -name '*.xml' -exec sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#"@id/#"@+id/#g' -e 's#@navigation/#@xml/#g' {} +
rm -rf $GEN && mkdir -p $GEN
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S $RES "${S[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $GEN -F $T/resources.ap_
rm -f $AAR/*.aar  # so that the next build's copy-dependencies brings exactly its own set
if [ ${#NAV[@]} -gt 0 ]; then
  R=$GEN/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1 | tr . /)/R.java
  { echo '    public static final class navigation {'
    for g in $(printf '%s\n' "${NAV[@]}" | sort -u); do sed -n '/class xml /,/}/p' "$R" | grep -o " $g=0x[0-9a-f]*;" | sed 's/^/        public static final int/'; done
    echo '    }'; echo '}'; } > $T/R-navigation.txt
  sed -i '$d' "$R" && cat $T/R-navigation.txt >> "$R"
fi
