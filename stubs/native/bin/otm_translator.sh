#!/bin/sh
# Stand-in for the program translator (run as libotm_translator.so COMMAND ARGS...):
# prelink-rel IN OUT copies IN to OUT; the other commands make their --outdir/--out folders and
# write their --output-metadata/--production-source-bundle files; generate-data-init writes the
# data-section source generated/data_sections_init_blobs.S.
cmd=$1; shift
if [ "$cmd" = prelink-rel ]; then mkdir -p "$(dirname "$2")" && cp "$1" "$2"; exit; fi
while [ $# -gt 0 ]; do
  case "$1" in
    --outdir|--out) mkdir -p "$2"; shift ;;
    --output-metadata) mkdir -p "$(dirname "$2")"; echo "{}" > "$2"; shift ;;
    --production-source-bundle) mkdir -p "$(dirname "$2")"; : > "$2"; shift ;;
  esac
  shift
done
if [ "$cmd" = generate-data-init ]; then mkdir -p generated && echo "/* data sections */" > generated/data_sections_init_blobs.S; fi
exit 0
