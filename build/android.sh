#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the app's
# res with the AARs' res by Debian's aapt into target/resources.apk, writes Robolectric's test_config and
# makes the key of the replacement servers in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/aapt"

unpack() { # $1 = aar, $2 = classes dir; prints the AAR's package name when it has res
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar); dir=$T/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1
  fi
}

RES_ARGS=() PKGS=()
for aar in "$T"/aars/*.aar; do
  pkg=$(unpack "$aar" "$T/classes")
  if [ -n "$pkg" ]; then RES_ARGS+=(-S "$T/aar-res/$(basename "$aar" .aar)/res"); PKGS+=("$pkg"); fi
done
for aar in "$T"/aars-test/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" >/dev/null
done

extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets --extra-packages "$extra" -I "$FW" -F "$T/resources.apk" -J "$T/generated-sources/aapt"
rm -f "$T/generated-sources/aapt/com/renvovik/app/R.java"   # the hand-written R.java is the app's R

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.renvovik.app
EOF

if [ ! -f "$T/stubs.p12" ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$san" -keystore "$T/stubs.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
fi
