#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory, after
# maven-dependency-plugin copied every AAR dependency to target/aar/<groupId>.<artifactId>-<version>.aar.
# 1. unzips each AAR and puts its classes.jar (and libs/*.jar) on the class path via target/classes;
# 2. runs aapt once over the app's and all AARs' res/ -> R.java for the app, for com.synelix.commonlib and
#    for every AAR package, plus target/resources.ap_ that Robolectric loads in binary resources mode;
# 3. writes com/android/tools/test_config.properties, where Robolectric looks for the manifest and the apk.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS="com.synelix.commonlib"
SEEN="@"
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  [ -d "$d/res" ] || continue
  VALUES=$(find "$d/res" -path '*/values*' -name '*.xml')
  if [ -n "$VALUES" ]; then
    # aapt refuses a 2nd definition of an enum/flag <attr> (support libs and androidx both define
    # e.g. tintMode): keep the first definition (androidx sorts before com.android.support), and turn
    # later ones into plain references.
    perl -0777 -pi -e 's/<attr\b[^>]*\bname="('"$SEEN"')"[^>]*(?<!\/)>.*?<\/attr>/<attr name="$1"\/>/sg' $VALUES
    SEEN="$SEEN$(cat $VALUES | perl -0777 -ne 'print "|$1" while /<attr\b[^>]*\bname="([^"]+)"[^>]*(?<!\/)>(?:(?!<\/attr>).)*?<(?:enum|flag)\b/sg')"
  fi
  RES="$RES -S $d/res"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  $RES \
  --extra-packages "$(echo "$PKGS" | tr ':' '\n' | sort -u | paste -s -d ':' -)" \
  -J $T/generated-sources/r \
  -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
