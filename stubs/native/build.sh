#!/bin/sh
# Builds the native stand-ins into OUT (target/native): engine.c once per library name the app
# loads, the tool scripts in bin/ as the executables the app runs from its native folder, and
# romfs_image, which the hactool stand-in runs.
# Usage: build.sh JAVA_HOME OUT
set -e
jdk=$1 out=$2 here=$(dirname "$0")
mkdir -p "$out"
gcc -c -fPIC -O1 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/engine.c" -o "$out/engine.o"
for lib in 2ship SDL2 SDL2_sm64 SDL2soh SDL2twoship SDL3 SDL3ls SuperMarioBrosRecomp botw_main \
    chronicle_main darkchronicle_main ico_main jak_assets jak_main ls_glue ls_main main \
    metroid_prime2_port mfusion_main minish_main mp3_main mpr_main msr_main mzm_main nebula_import \
    nebula_main nebula_smg2 nod nsmbu_host oracles_main orabuild otherm_main otm_disc ph_main phbuild \
    primehack_main ps2EntryRunner shaderc_shared sm64_main smg2_vkshim smg_game smo_main \
    smo_main_shared_v31 sms smsbootstrap smw_main soh st_main stbuild supermetroid_main tmcbuild \
    totk_main tphd_main wwhd zelda1_main zelda2_main zelda2build zelda3_main; do
  gcc -shared "$out/engine.o" -o "$out/lib$lib.so" -ldl
done
rm "$out/engine.o"
gcc -O1 -Wall "$here/romfs_image.c" -o "$out/romfs_image"
for tool in "$here"/bin/*.sh; do
  name=$(basename "$tool" .sh)
  cp "$tool" "$out/lib$name.so"
  chmod +x "$out/lib$name.so"
done
