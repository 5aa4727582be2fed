# Links what is compiled into target/app-src: every file under src/main/java and stubs/, except the
# first-commit files that build/compiled-files.txt (or the list in $COMPILED_FILES) does not name yet (listed in
# build/first-commit-files.txt).
set -e
cd "$(dirname "$0")/.."
list=$(realpath "${COMPILED_FILES:-build/compiled-files.txt}")
T=$(realpath -m "${1:-target}")
out=$T/app-src; rm -rf $out; mkdir -p $out
grep -vxFf $list build/first-commit-files.txt > $T/left-out.txt || true
for root in src/main/java stubs; do
  (cd $root && find . -name '*.java' -o -name '*.kt') | sed 's|^\./||' | while read -r f; do
    grep -qxF "$f" $T/left-out.txt && continue
    mkdir -p "$out/$(dirname "$f")"; ln -sf "$PWD/$root/$f" "$out/$f"
  done
done
echo "first-commit files compiled: $(grep -cxFf build/first-commit-files.txt $list) of $(wc -l < build/first-commit-files.txt)"
