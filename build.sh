#!/bin/bash
# Builds the app and runs its tests under Robolectric: bash build.sh
# With a message file, plays the web page instead (the start command): bash build.sh page.txt
set -e
cd "$(dirname "$0")"
T=$PWD/target/deps
if [ ! -f $T/deps.jar ]; then
  rm -rf $T && mkdir -p $T/aar $T/gen $T/classes $T/ids/values
  [ -d node_modules ] || npm install --no-audit --no-fund
  CAP=node_modules/@capacitor/android/capacitor/src/main
  mvn -q dependency:copy -Dartifact=org.apache.ivy:ivy:2.5.2 -DoutputDirectory=$T
  java -jar $T/ivy-2.5.2.jar -ivy ivy.xml -cachepath $T/cp.txt > $T/ivy.log
  RES="-S src/main/res -S $CAP/res" PKGS=com.getcapacitor.android
  for f in $(tr : ' ' < $T/cp.txt); do
    case $f in
      *.jar) (cd $T/classes && unzip -qqo $f) ;;
      *.aar) d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
        for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/classes && unzip -qqo $j); done
        PKGS=$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
        [ -d $d/res ] && RES="$RES -S $d/res" ;;
    esac
  done
  # What Debian's aapt v1 can't read in these AARs.
  grep -rl '<id name=' $T/aar/*/res | xargs -r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g'
  grep -rl '<attr format="[^"]*" name="android:' $T/aar/*/res | xargs -r sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
  { echo '<resources>'; grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res $CAP/res $T/aar/*/res |
    sed 's#.*id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > $T/ids/values/ids.xml
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -S $T/ids \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -J $T/gen -F $T/res.apk
  rm $T/gen/br/com/norlalio/app/R.java
  javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
  mkdir -p $T/classes/com/android/tools
  printf '%s\n' android_resource_apk=$T/res.apk android_merged_manifest=$PWD/src/main/AndroidManifest.xml \
    android_merged_assets=$PWD/$CAP/assets android_custom_package=br.com.norlalio.app > $T/classes/com/android/tools/test_config.properties
  # Stripe's API host points at the stand-in in stubs/, which this certificate lets the SDK trust.
  echo '127.0.0.1 api.stripe.com' > $T/hosts
  keytool -genkeypair -keystore $T/stub.p12 -storepass changeit -alias api -keyalg RSA -validity 3650 \
    -dname CN=api.stripe.com -ext SAN=dns:api.stripe.com
  jar cfM $T/deps.jar -C $T/classes .
fi
java stubs/StripeApi.java $T/stub.p12 changeit & trap "kill $!" EXIT
for i in {1..50}; do (: < /dev/tcp/127.0.0.1/443) 2> /dev/null && break; sleep 0.2; done
if [ -z "$1" ]; then mvn -B test; else mvn -q test -Dtest=Page -Dpage="$(realpath "$1")"; fi
