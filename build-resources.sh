#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): opens the AARs that maven-dependency-plugin copied to
# target/aars, links their resources with the app's through Debian's aapt into target/resources.ap_
# (read by Robolectric), writes the libraries' R classes and puts the AARs' classes where javac and
# the tests see them. The app's own R.java is committed and keeps its ids (res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/generated-sources/aapt"
res=(-S src/main/res)
packages=()
for aar in "$t"/aars/app/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 reads ids only in the <item type="id"/> form
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aars/test/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
rm -f "$t/generated-sources/aapt/com/misaria/asrdemo/R.java"
