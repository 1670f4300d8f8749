#!/usr/bin/env bash
# Android build steps for Maven (pom.xml runs this at generate-sources): puts the classes of the
# AARs in target/aars on the class paths and packs the resources with Debian's aapt 1.
set -euo pipefail
t=target x=target/aar r=target/generated-sources/r
rm -rf $x $r && mkdir -p $x $r
pkgs=() res=()
for a in $t/aars/*/*.aar; do
    s=$(basename "$(dirname $a)") d=$x/$(basename $a .aar)
    unzip -qo $a -d $d
    # main AARs join target/classes, test-only ones target/test-classes: the class path
    # entries every Maven compiler and surefire already use
    unzip -qo $d/classes.jar -d $t/$([ $s = main ] && echo classes || echo test-classes)
    [ $s = main ] || continue
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# aapt 1 knows API 29: no <id> tag, no android:lStar, no specialUse service type
find $x -path '*/res/*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d'
sed -e '/foregroundServiceType=/d' -e '/<property /d' src/main/AndroidManifest.xml > $x/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $x/AndroidManifest.xml -S src/main/res \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $r --output-text-symbols $x \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/vela.ap_
# androidx.core reads ColorStateListItem_android_lStar: let it read app:lStar's index
find $r -name R.java | xargs sed -i 's/\(.*int \)ColorStateListItem_lStar\( *=.*\)/&\n\1ColorStateListItem_android_lStar\2/'
# src/main/java/dev/vela/client/R.java stays the app's R: its ids must be aapt's
awk '/class/ {c = $5} /= 0x/ {sub(/;/, ""); print "int", c, $4, $6}' src/main/java/dev/vela/client/R.java |
    grep -vxFf $x/R.txt && { echo "R.java ids differ from aapt's ($x/R.txt)" >&2; exit 1; }
rm $r/dev/vela/client/R.java
