#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes beside the SDK's classes, fetches
# Capacitor's Android sources from npm, and links the resources with Debian's aapt into the .ap_
# that Robolectric reads. Usage: bash build/prepare.sh CAPACITOR_VERSION
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-r $t/test-config/com/android/tools $t/assets

for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? = 11 ]
  unzip -qo "$dir/classes.jar" -d $t/classes
done

if [ ! -d $t/capacitor ]; then
  (mkdir -p $t/npm && cd $t/npm && npm pack -q "@capacitor/android@$1" >/dev/null)
  mkdir -p $t/capacitor && tar xzf $t/npm/capacitor-android-"$1".tgz -C $t/capacitor --strip-components=1
fi

res=() packages=(com.getcapacitor.android)
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] || continue
  # this aapt refuses <id name="x"/> and a format given again to an android: attribute (constraintlayout)
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
done

cp -r $t/capacitor/capacitor/src/main/assets/. src/main/assets/. $t/assets/
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $t/capacitor/capacitor/src/main/res \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  -F $t/test-config/resources.ap_ -J $t/generated-r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the committed R classes stay and keep their values
rm -f $t/generated-r/com/obvara/baridbankmobile/R.java $t/generated-r/com/zennera/skyAnalytics/R.java

cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/test-config/resources.ap_
android_custom_package=com.obvara.baridbankmobile
PROPS
