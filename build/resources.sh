#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aar, puts their classes on the
# class paths (target/classes), compiles the app's and the AARs' resources with Debian's aapt into R and a resource
# apk, gives each AAR package its R, and tells Robolectric where the apk is.
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
classes=$target/classes
rdir=$target/generated-sources/r
ids=$target/aar-ids
mkdir -p "$classes" "$rdir" "$ids/values" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for dir in "$aars"/*/; do
  aar=$(ls "$dir"*.aar)
  x=$dir/x
  rm -rf "$x"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$classes" -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attribute of a styleable
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$x/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done

{
  echo '<resources>'
  cat "$aars"/*/x/R.txt 2>/dev/null | sed -n -E 's#^int id ([A-Za-z0-9_]+) .*#<item type="id" name="\1"/>#p' | sort -u
  echo '</resources>'
} > "$ids/values/ids.xml"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$ids" "${res_args[@]}" "${assets[@]}" -I "$framework" -J "$rdir" -F "$target/app.apk"

app_r=$rdir/com/zalrebex/project/R.java
sed -i -E 's/public static final class (\w+) \{/public static class \1 {/' "$app_r"
kinds=$(sed -n -E 's/.*public static class (\w+) \{.*/\1/p' "$app_r")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$package" = com.zalrebex.project ] && continue
  out=$rdir/${package//.//}
  mkdir -p "$out"
  {
    echo "package $package;"
    echo "public final class R {"
    for kind in $kinds; do echo "    public static class $kind extends com.zalrebex.project.R.$kind {}"; done
    echo "}"
  } > "$out/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/app.apk")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.zalrebex.project
EOF
