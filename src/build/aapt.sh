#!/bin/sh
# Run by pom.xml (exec-maven-plugin, phase generate-sources) from the project root, after
# maven-dependency-plugin copied every AAR to target/aar. Needs Debian's aapt, android-framework-res, unzip.
#  1. unpack each AAR; its classes.jar and libs/*.jar go into target/classes, which is on the
#     compile and the test class path (Maven itself puts no AAR on a class path)
#  2. aapt (v1) compiles src/main/res over the AARs' res into target/resources.ap_ and writes R.java:
#     the app's R in package `unnamed`, plus an R for each AAR whose code uses its own R
#     (AAR classes.jar files carry no R class; the app's code imports unnamed.R)
#  3. Robolectric finds that apk and the manifest through com/android/tools/test_config.properties
set -eu
T=$PWD/target
set --          # aapt's -S arguments collect in "$@"
pkgs=
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    set -- "$@" -S "$d/res"
    # AARs are made for aapt2; rewrite what aapt v1 rejects: <id name=".."/> (lifecycle 2.3),
    # a format on a framework attr in <declare-styleable> (constraintlayout 2.x), and a forward
    # reference "@id/x" to an id declared further down a layout (material 1.4)
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/"@id\//"@+id\//g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -qaF "$(echo "$pkg" | tr . /)/R\$"; then
    pkgs="$pkgs:$pkg"
  fi
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package unnamed --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
# the first commit names R's nested classes Strings, Ids, ...: copy each into a class of its own
for pair in string:Strings id:Ids layout:Layouts drawable:Drawables bool:Bools color:Colors dimen:Dimens menu:Menus style:Styles; do
  { echo "package unnamed;"; echo; echo "public final class ${pair#*:} {"
    sed -n "/public static final class ${pair%%:*} {/,/^    }/p" "$T/generated-sources/r/unnamed/R.java" | sed '1d;$d'
    echo "}"; } > "$T/generated-sources/r/unnamed/${pair#*:}.java"
done
