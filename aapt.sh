#!/usr/bin/env bash
# Run by pom.xml before compiling: installs Capacitor, unpacks the AARs (their jars into
# target/classes), and packages the manifest, all res/ and Capacitor's assets with Debian's aapt.
set -euo pipefail
[ -d node_modules/@capacitor ] || npm ci --no-audit
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
  done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  # Old aapt wants <item type="id"> where newer tools write <id>.
  [ ! -f "$d/res/values/values.xml" ] || sed -i -E 's/<id ([^>]*)>/<item type="id" \1>/g' "$d/res/values/values.xml"
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $cap/assets --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -J target/r -F target/app.apk
