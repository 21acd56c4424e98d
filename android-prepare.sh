#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; the pom runs it.
#   main: takes the classes.jar of each AAR in target/aar/main into target/classes, and its res/
#         beside the app's; Debian's aapt then makes R for com.velsadex.klik8, com.velsadex.slib and
#         each AAR's package, and links the resources and manifest into target/klik8.ap_.
#   test: takes the classes.jar of each AAR in target/aar/test into target/test-classes.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target

unpack_classes() { # $1: AAR, $2: folder
  unzip -p "$1" classes.jar > "$target/aar/classes.jar"
  unzip -qo "$target/aar/classes.jar" -x 'META-INF/*' -d "$2"
}

if [ "$1" = test ]; then
  for aar in "$target"/aar/test/*.aar; do unpack_classes "$aar" "$target/test-classes"; done
  exit 0
fi

res_args=(-S "$base/src/main/res")
packages=com.velsadex.slib
for aar in "$target"/aar/main/*.aar; do
  unpack_classes "$aar" "$target/classes"
  if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
    dir=$target/aar/res/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' -d "$dir"
    res_args+=(-S "$dir/res")
    packages+=:$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -F "$target/klik8.ap_"
