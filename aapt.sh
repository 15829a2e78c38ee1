#!/usr/bin/env bash
# Unzips the support library AARs that Maven copied to target/aar, puts their classes on the
# class path (Robolectric's androidx.test AARs on the test class path) and makes R and
# target/resources.ap_ from the app's resources and theirs with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    aar/androidx.test*) unzip -qo "$dir/classes.jar" -d test-classes; continue ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
