#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes beside the SDK's classes, fetches
# Capacitor's Android sources from npm, and links the resources with Debian's aapt2 into the .ap_
# that Robolectric reads. Usage: bash build/prepare.sh CAPACITOR_VERSION
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/flat $t/generated-r $t/test-config/com/android/tools $t/assets

if [ ! -d $t/capacitor ]; then
  (mkdir -p $t/npm && cd $t/npm && npm pack -q "@capacitor/android@$1" >/dev/null)
  mkdir -p $t/capacitor && tar xzf $t/npm/capacitor-android-"$1".tgz -C $t/capacitor --strip-components=1
fi
aapt2 compile --dir $t/capacitor/capacitor/src/main/res -o $t/flat/capacitor.zip
packages=com.getcapacitor.android overlays=(-R $t/flat/capacitor.zip)
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/$name
  [ -d "$dir" ] || unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? = 11 ]
  unzip -qo "$dir/classes.jar" -d $t/classes
  [ -d "$dir/res" ] || continue
  aapt2 compile --dir "$dir/res" -o $t/flat/"$name".zip
  overlays+=(-R $t/flat/"$name".zip)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt2 compile --dir src/main/res -o $t/flat/main.zip

cp -r $t/capacitor/capacitor/src/main/assets/. src/main/assets/. $t/assets/
aapt2 link -o $t/test-config/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A $t/assets --auto-add-overlay "${overlays[@]}" -R $t/flat/main.zip \
  --java $t/generated-r --extra-packages "$packages"
# the committed R classes stay and keep their values (res/values/public.xml pins the ids they use)
rm -f $t/generated-r/com/obvara/baridbankmobile/R.java $t/generated-r/com/zennera/skyAnalytics/R.java

# the stand-in server's https key pair (stubs/SkyIDServer), made on this machine; the test JVM uses it
# as its key store and trusts it as its trust store (surefire's argLine in pom.xml)
[ -f $t/stubs-tls.p12 ] || keytool -genkeypair -alias stubs -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
  -validity 365 -storetype PKCS12 -keystore $t/stubs-tls.p12 -storepass stubs-tls -keypass stubs-tls

cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/test-config/resources.ap_
android_custom_package=com.obvara.baridbankmobile
PROPS
