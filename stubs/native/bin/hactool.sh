#!/bin/sh
# Stand-in for hactool (run as libhactool.so): the containers it opens are zips made by the
# caller. "-t xci --securedir=D" and "-t pfs0/nsp --outdir=D" unzip the file into D and print a
# "Saving" line per .nca; "-t nca [--basenca=B] --exefsdir=E --romfsdir=R --romfs=F" unzips B
# (if given) and then the file, copying their exefs/ and romfs/ into E and R, and writing romfs/
# as the RomFS image F (by romfs_image, built beside this tool). The NCA's header is printed first: a
# made-up NCA carries it as the text entry "header" ("Title ID: ...", "Content Type: ..." lines).
# A missing -k key file fails.
type=; keys=; secure=; out=; base=; exefs=; romfs=; image=; file=
while [ $# -gt 0 ]; do
  case "$1" in
    -k) keys=$2; shift ;;
    -t) type=$2; shift ;;
    --securedir=*) secure=${1#*=} ;;
    --outdir=*) out=${1#*=} ;;
    --basenca=*) base=${1#*=} ;;
    --exefsdir=*) exefs=${1#*=} ;;
    --romfsdir=*) romfs=${1#*=} ;;
    --romfs=*) image=${1#*=} ;;
    -*) ;;
    *) file=$1 ;;
  esac
  shift
done
if [ -n "$keys" ] && [ ! -r "$keys" ]; then echo "Failed to open key file $keys"; exit 1; fi
case "$type" in
  xci|pfs0|nsp)
    dir=${secure:-$out}
    [ -r "$file" ] || { echo "Failed to open $file"; exit 1; }
    mkdir -p "$dir" && unzip -o -q "$file" -d "$dir" || { echo "Failed to read $file"; exit 1; }
    for n in "$dir"/*.nca; do [ -e "$n" ] && echo "Saving $(basename "$n") to $n"; done ;;
  nca)
    tmp=$(mktemp -d)
    for n in $base $file; do
      [ -r "$n" ] || { echo "Failed to open $n"; rm -rf "$tmp"; exit 1; }
      unzip -o -q "$n" -d "$tmp" || { echo "Failed to read $n"; rm -rf "$tmp"; exit 1; }
    done
    [ -f "$tmp/header" ] && cat "$tmp/header"
    if [ -n "$exefs" ] && [ -d "$tmp/exefs" ]; then mkdir -p "$exefs" && cp -r "$tmp/exefs/." "$exefs/"; echo "Saving ExeFS to $exefs"; fi
    if [ -n "$romfs" ] && [ -d "$tmp/romfs" ]; then mkdir -p "$romfs" && cp -r "$tmp/romfs/." "$romfs/"; echo "Saving RomFS to $romfs"; fi
    if [ -n "$image" ] && [ -d "$tmp/romfs" ]; then
      "$(dirname "$0")/romfs_image" "$tmp/romfs" "$image" || { rm -rf "$tmp"; exit 1; }; echo "Saving RomFS to $image"
    fi
    rm -rf "$tmp" ;;
  *) echo "Unknown file type $type"; exit 1 ;;
esac
echo "Done!"
