# Unpacks the support libraries' AARs (copied to target/aar by maven-dependency-plugin), puts their
# classes on the class path and runs Debian's aapt for R.java and the resource apk Robolectric loads.
set -e
cd target
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res= pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out=classes
  case "$a" in *androidx.test*) out=test-classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package fr.evrefen.edgelightingfixforallapps --extra-packages "$(echo "$pkgs" | cut -c2-)" -F app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.apk" \
  "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
