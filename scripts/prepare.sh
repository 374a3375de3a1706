#!/usr/bin/env bash
# Build step run by Maven in generate-sources: explodes the AARs that Maven resolved, puts their
# classes on the class path (target/classes), links all resources with Debian's aapt into R classes
# and the resources apk that Robolectric loads, builds the grid engine stand-in (JNI) and the
# API stand-in's key store.  Usage: scripts/prepare.sh <project dir> <build dir>
set -euo pipefail
root=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$out/aar gen=$out/generated-sources/r classes=$out/classes
mkdir -p "$aar_dir" "$gen" "$classes" "$out/test-classes/com/android/tools" "$out/native"

res_args=() packages=()
IFS=: read -r -a aars < "$out/aars.txt" || true
for aar in "${aars[@]}"; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar) dir=$aar_dir/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # aapt v1 rejects <id name="x"/> (lifecycle >= 2.3, savedstate >= 1.1)
    [ -d "$dir/res" ] && grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    rm -rf "$classes/META-INF/MANIFEST.MF"
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
packages+=(kr.co.belrator.lib)

manifest=$root/src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -S "$root/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=com.mireren.onplay
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$root/stubs/jni/mstreamgrid.c" ] && gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/native/libmstreamgrid.so" "$root/stubs/jni/mstreamgrid.c"

# the API stand-in's key; the tests and the start trust it through javax.net.ssl.trustStore
[ -f "$out/stub-server.p12" ] || keytool -genkeypair -alias onplay-stub -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=127.0.0.1" -ext "SAN=ip:127.0.0.1" -storetype PKCS12 \
  -keystore "$out/stub-server.p12" -storepass onplay-stub -keypass onplay-stub -noprompt
