#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a classpath, so this unpacks
# each AAR that the dependency plugin listed, copies its classes into target/classes (test-scope
# AARs into target/test-classes), and runs Debian's aapt once over the app's and the AARs'
# resources, which gives R.java and the resource apk with the same ids. Robolectric finds the apk
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt

unpack() { # $1 = the AAR, $2 = where its classes go; prints the folder it was unpacked into
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$1" -d "$dir"
  fi
  # support-v4's classes.jar is empty: unzip exits 11 on it
  unzip -q -o "$dir/classes.jar" -d "$2" >&2 || [ $? -eq 11 ]
  echo "$dir"
}

res=(-S src/main/res)
packages=()
IFS=: read -r -a compile_aars < <(tr -d '\n' < $t/aars-compile.txt) || true
for aar in "${compile_aars[@]}"; do
  dir=$(unpack "$aar" $t/classes)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

IFS=: read -r -a test_aars < <(tr -d '\n' < $t/aars-test.txt) || true
for aar in "${test_aars[@]}"; do
  case ":$(tr -d '\n' < $t/aars-compile.txt):" in
    *":$aar:"*) ;;
    *) unpack "$aar" $t/test-classes > /dev/null ;;
  esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J $t/generated-sources/aapt -F $t/resources.ap_ --extra-packages "$extra"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=se.talmevia.wellness
EOF
