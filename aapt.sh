#!/bin/bash
# Unpacks the support library AARs and makes R and the resource package with Debian's aapt.
set -e
T=${1:-$PWD/target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res); pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; (cd $d && jar xf ../$(basename $a))
  case $(basename $a) in *monitor-*|*espresso*) out=$T/test-classes;; *) out=$T/classes;; esac
  [ -f $d/classes.jar ] && (cd $out && jar xf $d/classes.jar)
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
