#!/bin/bash
# Android part of the Maven build (see pom.xml): unpacks the AARs that Maven copied to target/aar and
# target/aar-test, puts their classes on the class paths, makes the resource table and every R with
# Debian's aapt, writes BuildConfig from the pom's properties and Robolectric's test_config.properties.
set -euo pipefail
target=$1 base=$2 backend_url=$3 environment=$4 test_auth=$5
unpack() { # $1: AAR folder, $2: class folder
  cd "$1"
  for f in *.aar; do
    d=${f%.aar}; mkdir -p "$d"
    unzip -o -q "$f" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    [ ! -f "$d/classes.jar" ] || unzip -o -q "$d/classes.jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2"
  done
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r/com/example/calorielens"
unpack "$target/aar" "$target/classes"
# aapt 1 knows neither <id/> in values nor android:lStar (API 31)
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' "$target"/aar/*/res/values/values.xml 2>/dev/null || true
cd "$target/aar"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  $(for r in */res; do echo "-S $r"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$( (sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml; echo com.example.calorielens) | sort -u | paste -sd:)"
cat > "$target/generated-sources/r/com/example/calorielens/BuildConfig.java" <<JAVA
package com.example.calorielens;

public final class BuildConfig {
    public static final String BACKEND_BASE_URL = "$backend_url";
    public static final String SITO_ENVIRONMENT = "$environment";
    public static final boolean BACKEND_ENABLE_TEST_AUTH = $test_auth;
}
JAVA
[ ! -d "$target/aar-test" ] || unpack "$target/aar-test" "$target/test-classes"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.sito.mobile
PROPS
