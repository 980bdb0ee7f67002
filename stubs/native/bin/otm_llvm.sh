#!/bin/sh
# Stand-in for the bundled compiler tools (run as libotm_llvm.so TOOL ARGS...): clang/clang++
# write the "-o" object; ld.lld links by writing a copy of the engine library stand-in
# libotherm_main.so from its own folder to the "-o" file, so the game library loads.
tool=$1; shift
out=
while [ $# -gt 0 ]; do [ "$1" = -o ] && out=$2; shift; done
[ -n "$out" ] || exit 0
mkdir -p "$(dirname "$out")"
case "$tool" in
  ld.lld) cp "$(dirname "$0")/libotherm_main.so" "$out" ;;
  *) echo "object made by $tool" > "$out" ;;
esac
