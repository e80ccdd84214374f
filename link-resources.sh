#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# res into the aapt run. aapt links the app's and the libraries' resources and assets into the
# resource APK that Robolectric loads, and makes the libraries' R classes (the app's R is R.java).
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows neither android:lStar (API 31) nor <id name=.../>.
    grep -rl 'lStar\|<id name=' "$dir/res" | xargs -r sed -i \
      -e 's/android:lStar/android_lStar/g' -e 's/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
      -e 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
rm -rf r && mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -J r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_merged_assets=$PWD/../src/main/assets
android_custom_package=com.dorreto.braspro
END
