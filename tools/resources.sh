#!/bin/sh
# Builds the resource package that Robolectric reads (target/resources.ap_): the assets with the
# maplibre-gl files of the npm package, then Debian's aapt, then the type ids of public.xml.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/npm $out/assets $out/res
if [ ! -f $out/npm/node_modules/maplibre-gl/dist/maplibre-gl.js ]; then
  npm install --prefix $out/npm --no-save --no-audit --no-fund --loglevel=error maplibre-gl@5.24.2
fi
rm -rf $out/assets $out/res && mkdir -p $out/assets $out/res
cp -r src/main/assets/. $out/assets/
cp $out/npm/node_modules/maplibre-gl/dist/maplibre-gl.js $out/npm/node_modules/maplibre-gl/dist/maplibre-gl.css $out/assets/maps/
cp -r src/main/res/. $out/res/ && rm $out/res/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S $out/res -A $out/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
python3 tools/pin_types.py $out/resources.ap_ src/main/res/values/public.xml
