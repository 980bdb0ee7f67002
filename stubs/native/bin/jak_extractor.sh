#!/bin/sh
# Stand-in for the game-data extractor (run as libjak_extractor.so):
# "-g GAME ... --proj-path PROJ ISO" unzips the ISO (a zip) into PROJ/iso_data/GAME and writes the
# built data folders PROJ/out/GAME/fr3 and obj, printing a [PROGRESS] line per stage.
game=; proj=; iso=
while [ $# -gt 0 ]; do
  case "$1" in
    -g) game=$2; shift ;;
    --proj-path) proj=$2; shift ;;
    --instruction-set) shift ;;
    -*) ;;
    *) iso=$1 ;;
  esac
  shift
done
[ -n "$game" ] && [ -n "$proj" ] && [ -r "$iso" ] || { echo "[ERROR] cannot read the disc image"; exit 1; }
echo "[PROGRESS] Extracting the disc"
mkdir -p "$proj/iso_data/$game" && unzip -o -q "$iso" -d "$proj/iso_data/$game" || { echo "[ERROR] the disc image is not readable"; exit 1; }
echo "[PROGRESS] Decompiling"
echo "[PROGRESS] Compiling"
mkdir -p "$proj/out/$game/fr3" "$proj/out/$game/obj" || exit 1
echo "[PROGRESS] Done"
