#!/usr/bin/env bash
# Paso de generate-sources (lo lanza pom.xml): trae Capacitor de npm si falta, desempaqueta las AAR que
# maven-dependency-plugin dejó en target/aar (sus clases van a target/classes), enlaza los recursos de la
# app, de Capacitor y de cada AAR con el aapt de Debian y escribe la configuración que lee Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund
rm -rf "$t/aar-x" "$t/gen" "$t/assets"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/assets" "$t/test-classes/com/android/tools"

recursos=(-S src/main/res -S "$cap/res")
paquetes=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 10 no conoce dos formas de aapt2: <id name="x"/> y el atributo android:lStar (API 31).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    recursos+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    paquetes+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${recursos[@]}" -A "$t/assets" --extra-packages "$paquetes" --non-constant-id \
  -J "$t/gen" -F "$t/resources.ap_" --output-text-symbols "$t"
# El R de la app es el escrito a mano (src/main/java): public.xml fija sus valores.
rm -f "$t/gen/es/calranix/tv/R.java"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=es.calranix.tv\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
