#!/usr/bin/env bash
# Convierte las AAR copiadas en target/aar en clases y recursos:
# sus classes.jar se descomprimen en target/classes y aapt genera R y target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=()
PAQUETES=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "../../../$aar")
    if [ -f "$d/classes.jar" ]; then
        (cd $T/classes && jar xf "../../$d/classes.jar")
    fi
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ] && [ "$paquete" != "androidx.core" ]; then
        PAQUETES+=("$paquete")
    fi
done
rm -rf $T/classes/META-INF
EXTRA=$(printf "%s\n" "${PAQUETES[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
