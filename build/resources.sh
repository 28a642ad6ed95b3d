#!/usr/bin/env bash
# Called by the Maven build (antrun, generate-sources) with Capacitor's src/main folder.
# Unpacks each AAR that Maven copied to target/aars, puts its classes on the class path and
# links all resources with Debian's aapt into target/app.ap_, with an R class for Capacitor
# and each library package. The hand-written com.zalberio.pavview.R stays the app's R.
set -euo pipefail
cap="$1"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name="..."/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$cap/assets" -I "$t/platform.jar" -F "$t/app.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$pkgs"
rm -rf "$t/generated-sources/r/com/zalberio"
