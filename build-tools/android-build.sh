#!/bin/bash
# Helper for the Maven build (called by exec-maven-plugin). Debian's aapt is aapt v1 (Android 10).
#   android-build.sh classes <dir of .aar> <unpack root> <classes dir>
#       unpack the AARs and merge every classes.jar (and libs/*.jar) into the classes dir
#   android-build.sh app <basedir> <build dir> <app package>
#       unpack the AARs' res, run aapt over the app's res + every AAR's res, write R.java for the
#       app package and for every AAR package that has none in src/main/java, unpack test-scope AAR classes into target/test-classes,
#       write Robolectric's com/android/tools/test_config.properties
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk

extract() { # zip dest [entries...]
  local z=$1 d=$2; shift 2
  if command -v unzip >/dev/null; then unzip -q -o "$z" "$@" -d "$d" || [ $? -eq 11 ]
  else (cd "$d" && jar xf "$z" "$@"); fi
}
# aapt v1 cannot read some things aapt2-era resources use; rewrite (a copy of) a res dir:
#  - '<id name="x"/>' in values -> '<item type="id" name="x"/>'
#  - a styleable may not give a format to an android: attr ("has already been defined")
#  - forward references '@id/x' (x declared later with @+id) -> '@+id/x' in non-values XML
#  - res/navigation is unknown to aapt v1: its files go to res/xml, '@navigation/' -> '@xml/'
patch_res() {
  local r=$1
  if [ -d "$r/navigation" ]; then mkdir -p "$r/xml"; mv "$r"/navigation/* "$r/xml/"; rmdir "$r/navigation"; fi
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]+)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:([^"]+)" format="[^"]*"#<attr name="android:\1"#g' {} +
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i -E \
    -e 's#"@id/#"@+id/#g' -e 's#"@navigation/#"@xml/#g' {} +
}
# unpack_aars <dir of .aar> <unpack root> [classes dest]
unpack_aars() {
  local src=$1 root=$2 cls=${3:-}
  rm -rf "$root"; mkdir -p "$root"
  [ -n "$cls" ] && mkdir -p "$cls"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local d="$root/$(basename "$aar" .aar)"
    mkdir -p "$d"; extract "$aar" "$d"
    if [ -n "$cls" ]; then
      [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$cls"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$cls"; done
    fi
    [ -d "$d/res" ] && patch_res "$d/res"
  done
  return 0
}
# write_lib_r <app R.txt> <lib R.txt> <package> <gen dir>: R for a library package holding only the
# library's own symbols (its R.txt), with the ids aapt gave them in the app.
write_lib_r() {
  local appr=$1 libr=$2 pkg=$3 gen=$4
  local out="$gen/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; kind[k] = $1; next }
    { k = $2 " " $3; if (!(k in val)) { stale++; next }
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      body[$2] = body[$2] "    public static final " kind[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
          for (i = 1; i <= nt; i++) { t = types[i]; print "  public static final class " t " {\n    private " t "() {}"; printf "%s", body[t]; print "  }" }
          print "}"
          if (stale) printf "android-build: %s: %d symbols of its R.txt are not in the app (stale, skipped)\n", pkg, stale > "/dev/stderr" }' "$appr" "$libr" > "$out"
}

cmd=$1; shift
case "$cmd" in
classes) # <dir of .aar> <unpack root> <classes dest>
  unpack_aars "$1" "$2" "$3"
  ;;
app)
  BASE=$1; OUT=$2; APP_PKG=$3
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
  unpack_aars "$OUT/aar-files/main" "$OUT/aars/main"
  unpack_aars "$OUT/aar-files/test" "$OUT/aars/test" "$OUT/test-classes"
  rm -rf "$OUT/app-res"; mkdir -p "$OUT/app-res"
  cp -r "$BASE/src/main/res" "$OUT/app-res/res"; patch_res "$OUT/app-res/res"
  # -S order: the app's res first (it wins over the libraries), then each AAR's res.
  RES_ARGS=(-S "$OUT/app-res/res")
  for d in "$OUT"/aars/main/*/; do [ -d "$d/res" ] && RES_ARGS+=(-S "${d%/}/res"); done
  ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
  GEN="$OUT/generated-sources/r"; rm -rf "$GEN" "$OUT/r-txt"; mkdir -p "$GEN" "$OUT/r-txt"
  aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
    "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -J "$GEN" --output-text-symbols "$OUT/r-txt" \
    -F "$OUT/resources.ap_"
  declare -A PKG_RTXT=()
  for d in "$OUT"/aars/main/*/; do
    [ -s "$d/R.txt" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] || continue
    [ -f "$BASE/src/main/java/${p//.//}/R.java" ] && continue # this project holds that R already
    PKG_RTXT[$p]="${PKG_RTXT[$p]:-} ${d}R.txt"
  done
  for p in "${!PKG_RTXT[@]}"; do
    sort -u ${PKG_RTXT[$p]} > "$OUT/r-txt/$p.txt"
    write_lib_r "$OUT/r-txt/R.txt" "$OUT/r-txt/$p.txt" "$p" "$GEN"
  done
  n=${#PKG_RTXT[@]}
  mkdir -p "$OUT/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$BASE/src/main/AndroidManifest.xml" "$OUT/resources.ap_" "$APP_PKG" \
    > "$OUT/test-classes/com/android/tools/test_config.properties"
  echo "android-build: aapt linked $((${#RES_ARGS[@]}/2)) res dirs; R.java for $APP_PKG + $n library packages"
  ;;
*) echo "usage: $0 classes|app ..." >&2; exit 2 ;;
esac
