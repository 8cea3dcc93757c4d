#!/bin/bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, links the app's, Capacitor's and the AARs' resources with Debian's aapt, and
# writes the Robolectric test config. The committed R.java is compiled in place of aapt's, so the
# linked ids must agree with it.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/aapt" "$t/aapt"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/aapt" "$t/aapt" "$t/classes" \
  "$t/test-classes/com/android/tools"

# Each AAR's classes go onto the class path: test-only AARs into test-classes.
unpack() { # $1 = the .aar, $2 = where its classes go
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
  [[ -f $t/aars/$(basename "$a") ]] || unpack "$a" "$t/test-classes"
done

# The app links the runtime AARs' resources only. aapt v1 reads neither API 31's android:lStar
# nor aapt2's <id name="x"/>.
res=() packages=com.getcapacitor.android
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [[ -f $d/AndroidManifest.xml ]] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [[ -d $d/assets ]] && cp -r "$d/assets/." "$t/assets/"
  [[ -d $d/res ]] || continue
  { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i -E \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
    -e 's/ android:lStar="[^"]*"//' -e 's/<id name=/<item type="id" name=/'
  res+=(-S "$d/res")
done
cp "$cap/assets/native-bridge.js" "$t/assets/"
cp -r src/main/assets/. "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
rm "$t/generated-sources/aapt/com/welnorex/learning/R.java"

# Every resource of the committed R.java that was linked must carry R.java's id.
aapt dump resources "$t/aapt/resources.ap_" \
  | sed -n 's/^ *spec resource \(0x[0-9a-f]*\) com.welnorex.learning:\([a-z]*\)\/\([^:]*\):.*/\2 \3 \1/p' \
  | sort >"$t/aapt/linked.txt"
awk '/static final class/ {type=$5} /public static int/ {split($4, p, /[=;]/); print type, p[1], p[2]}' \
  src/main/java/com/welnorex/learning/R.java | sort >"$t/aapt/committed.txt"
wrong=$(join <(awk '{print $1"/"$2, $3}' "$t/aapt/committed.txt" | sort) \
  <(awk '{gsub(/\./, "_", $2); print $1"/"$2, $3}' "$t/aapt/linked.txt" | sort) | awk '$2 != $3')
if [[ -n $wrong ]]; then
  echo "linked ids differ from R.java (name, R.java, linked):" >&2
  echo "$wrong" >&2
  exit 1
fi

# The tests' copy also holds their own assets (src/test/assets), stored uncompressed so openFd works.
cp "$t/aapt/resources.ap_" "$t/aapt/test.ap_"
if [[ -d src/test/assets ]]; then
  (cd src/test && find assets -type f | xargs -r aapt add -0 '' "$t/aapt/test.ap_" >/dev/null)
fi
cat >"$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/test.ap_
android_custom_package=com.welnorex.learning
PROPS
