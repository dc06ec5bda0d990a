# Generates R for the app and every AAR package, and the resource APK Robolectric reads.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
args=(); pk=()
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qqo "$OLDPWD/$d/classes.jar" -x 'META-INF/*')
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
for a in $T/test-aars/*.aar; do  # classes of test-only AARs (Robolectric's androidx.test)
  (cd $T/test-classes && unzip -qqo -j "$OLDPWD/$a" classes.jar -d "$OLDPWD/$a.d" && unzip -qqo "$OLDPWD/$a.d/classes.jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${pk[*]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
