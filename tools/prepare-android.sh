#!/usr/bin/env bash
# Run by Maven (generate-sources) with the local repository: fetches tools/androidx.list without
# transitive resolution, unzips the libraries' classes into target/classes (test ones into
# target/test-classes), makes one resource table with Debian's aapt (target/resources.ap_) and the
# libraries' R classes. The committed R.java stays the app's R; aapt's ids must agree with it.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$1
work=target/androidx
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" target/classes target/test-classes

if [ ! -f "$work/.unpacked" ] || [ tools/androidx.list -nt "$work/.unpacked" ]; then
  rm -rf "$work" && mkdir -p "$work/libs" "$work/aar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>androidx-closure</artifactId><version>1</version><dependencies>'
    grep -v '^#' tools/androidx.list | while IFS=: read -r group artifact version type use; do
      echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$work/pom.xml"
  mvn -B -q -f "$work/pom.xml" -Dmaven.repo.local="$repo" \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=libs -Dmdep.prependGroupId=true

  grep -v '^#' tools/androidx.list | while IFS=: read -r group artifact version type use; do
    file="$work/libs/$group.$artifact-$version.$type"
    dest=target/classes; [ "$use" = test ] && dest=target/test-classes
    if [ "$type" = aar ]; then
      lib="$work/aar/$group.$artifact"
      unzip -q -o "$file" -d "$lib"
      [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$dest"
      echo "$use" > "$lib/use"
    else
      unzip -q -o "$file" -d "$dest"
    fi
  done
  # Debian's aapt is v1 with API 29: it knows neither aapt2's short id form nor android:lStar.
  grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$work/aar" | while read -r xml; do
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$xml"
  done
  touch "$work/.unpacked"
fi

# Library R classes go where the library's classes went; aapt's own app R is only compared.
resources=(-S src/main/res) packages=() main=() test=()
for lib in "$work"/aar/*/; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -d "$lib/res" ] && resources+=(-S "$lib/res")
  packages+=("$package")
  if [ "$(cat "$lib/use")" = test ]; then test+=("$work/r/${package//.//}/R.java"); else main+=("$work/r/${package//.//}/R.java"); fi
done
rm -rf "$work/r" && mkdir -p "$work/r"
aapt package -m --no-crunch -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$work/r" -F target/resources.ap_
javac -nowarn --release 17 -d target/classes "${main[@]}"
javac -nowarn --release 17 -d target/test-classes "${test[@]}"

committed=src/main/java/com/example/easy_rtk_connect/R.java
generated="$work/r/com/example/easy_rtk_connect/R.java"
ids() { awk '/class [a-z]+ \{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /static( final)? int [A-Za-z_0-9]+ *= *0x/ { gsub(/.*int |;.*/, ""); gsub(/ /, ""); print type "." $0 }' "$1" | sort; }
missing=$(comm -23 <(ids "$committed") <(ids "$generated"))
if [ -n "$missing" ]; then
  echo "aapt's ids differ from the committed R.java (res/values/public.xml must pin them):" >&2
  echo "$missing" >&2
  exit 1
fi
