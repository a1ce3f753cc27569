#!/bin/sh
# Android build steps Maven has no plugin for: the sources that are built (src/main/java less
# build/not-built.txt), the protobuf classes, the AARs' classes, the R classes and resource APK from Debian's aapt, and
# Robolectric's test_config.properties. Arguments: the target folder, framework-res.apk.
set -e
target=$(realpath "$1"); framework=$2; base=$(pwd)
src="$target/src-main"

rm -rf "$src"; mkdir -p "$src"
(cd src/main/java && tar -cf - --anchored --no-wildcards-match-slash \
  --exclude-from="${NOT_BUILT:-$base/build/not-built.txt}" com) | tar -C "$src" -xf -
# Stand-ins for outside libraries that no registry serves (stubs/lib, see README).
[ -d stubs/lib ] && cp -r stubs/lib/. "$src"/

# Protobuf messages (lite, matching the protobuf-javalite runtime) from src/main/proto.
protoc --java_out=lite:"$src" -I src/main/proto -I /usr/include $(find src/main/proto -name '*.proto')

res=""; packages=""
for scope in compile test; do
  classes="$target/classes"; [ $scope = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    dir="${aar%.aar}"; rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    if [ $scope = compile ] && [ -d "$dir/res" ]; then
      res="$res -S $dir/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I "$framework" -J "$src" -F "$target/resources.ap_" \
  --extra-packages "com.bosch.ebike.app:com.bosch.ebike.app.common:com.bosch.ebike.app.bui330:com.bosch.ebike.app.nyon$packages"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.bosch.ebike
PROPS
