#!/bin/sh
# Stand-in for the program translator (run as libotm_translator.so COMMAND ARGS...):
# prelink-rel IN OUT copies IN to OUT; the other commands make their --outdir/--out folders and
# write their --output-metadata/--production-source-bundle files (translate-recursive's metadata
# names the function it starts from); generate-data-init writes the data-section source
# generated/data_sections_init_blobs.S; emit-build-shards writes one shard each of base_common,
# base_registration and base_dispatch under --out from the functions of its --base-metadata.
cmd=$1; shift
if [ "$cmd" = prelink-rel ]; then mkdir -p "$(dirname "$2")" && cp "$1" "$2"; exit; fi
entry=$1 meta= out=
while [ $# -gt 0 ]; do
  case "$1" in
    --outdir|--out) mkdir -p "$2"; out=$2; shift ;;
    --output-metadata) mkdir -p "$(dirname "$2")"; echo "{\"functions\":[\"$entry\"]}" > "$2"; shift ;;
    --production-source-bundle) mkdir -p "$(dirname "$2")"; : > "$2"; shift ;;
    --base-metadata) meta=$2; shift ;;
  esac
  shift
done
if [ "$cmd" = generate-data-init ]; then mkdir -p generated && echo "/* data sections */" > generated/data_sections_init_blobs.S; fi
if [ "$cmd" = emit-build-shards ]; then
  for shard in base_common/shard_0 base_registration/registration_0 base_dispatch/dispatch_0; do
    mkdir -p "$out/${shard%/*}" && sed 's|^|// functions: |' "$meta" > "$out/$shard.cpp" || exit 1
  done
fi
exit 0
