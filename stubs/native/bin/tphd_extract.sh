#!/bin/sh
# Stand-in for the game-file extractor (run as libtphd_extract.so):
# "[--title ID] [--progress] extract FILE DEST" unzips FILE into DEST, printing phase and
# "progress DONE TOTAL" lines.
while [ $# -gt 0 ] && [ "$1" != extract ]; do shift; done
[ "$1" = extract ] && [ -r "$2" ] && [ -n "$3" ] || { echo "usage: extract <file> <dest>"; exit 1; }
echo "phase check"
echo "progress 0 1"
echo "phase extract"
mkdir -p "$3" && unzip -o -q "$2" -d "$3" || { echo "cannot unpack $2"; exit 1; }
echo "progress 1 1"
