#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, test AARs into target/aar-test-classes)
# and makes the R classes and the resource apk (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r

unpack() { # aar, folder for its classes
  local dir="${1%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    skip=(); unzip -Z1 "$jar" | grep -q '^META-INF/' && skip=(-x 'META-INF/*')
    unzip -qo "$jar" "${skip[@]}" -d "$2"
  done
  return 0
}

res=() packages=(com.evvofen.android.internal com.evvofen.android.common com.evvofen.android.installer
  com.evvofen.android.internal.chinese org.draterio.pckeyboard renlevik.games.pong com.facebook
  com.yahoo.mobile.client.android.yahoosearchlibrary com.example.android.snake com.evvofen.game.sliderpuzzle
  com.evvofen.android.keyboard.simongame com.yourname.copterclassic com.gallara.android_2048)
for aar in $T/aar/*.aar; do
  unpack "$aar" $T/classes
  dir="${aar%.aar}"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.google.android.gms.plus ] && packages+=("$pkg")
done
for aar in $T/aar-test/*.aar; do unpack "$aar" $T/aar-test-classes; done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  "${assets[@]}" -F $T/resources.ap_
