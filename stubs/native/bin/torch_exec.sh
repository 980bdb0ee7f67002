#!/bin/sh
# Stand-in for the ROM converter (run as libtorch_exec.so): "o2r ROM [-u VERSION]" packs the ROM
# into the asset archive sm64.o2r in the working folder, printing a "Processing" line per step.
[ "$1" = o2r ] && [ -r "$2" ] || { echo "usage: o2r <rom> [-u version]"; exit 1; }
for step in header assets textures audio; do echo "Processing $step"; done
cp "$2" sm64.o2r || exit 1
echo "Wrote sm64.o2r"
