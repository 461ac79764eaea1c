#!/usr/bin/env bash
# Android resources and AAR classes for the Maven build (run by maven-antrun-plugin from the project root):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths, links every
# resource with Debian's aapt (the ids of the committed R.java pinned through public.xml) and points
# Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-fixed" "$T/res-public" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/res-fixed" "$T/res-public/values" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for kind in main test; do
  classes=$T/classes; [ "$kind" = test ] && classes=$T/test-classes
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/$name" ] && continue
    unzip -q -o "$aar" -d "$T/aar/$name"
    for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)
    if [ -d "$T/aar/$name/res" ] && [ -n "$(ls -A "$T/aar/$name/res")" ]; then
      # aapt v1 knows neither <id name=...> nor the API 31 attribute android:lStar.
      cp -r "$T/aar/$name/res" "$T/res-fixed/$name"
      find "$T/res-fixed/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e 's/android:lStar/lStar/g' {} +
      res_args+=(-S "$T/res-fixed/$name")
      [ -n "$package" ] && packages+=("$package")
    fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
done

# public.xml from the committed R.java, so that every id keeps its value.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;/, "", id)
       if (type == "style") gsub(/_/, ".", name)
       printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id }' \
  src/main/java/fr/dorberia/android/R.java > "$T/res-public/values/body"
{ echo '<resources>'; cat "$T/res-public/values/body"; echo '</resources>'; } > "$T/res-public/values/public.xml"
rm "$T/res-public/values/body"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^fr\.dorberia\.android$' | paste -sd: -)
aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/res-public" "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -m -J "$T/generated-sources/aapt" --extra-packages "$extra"
rm "$T/generated-sources/aapt/fr/dorberia/android/R.java"

echo "android_resource_apk=$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
