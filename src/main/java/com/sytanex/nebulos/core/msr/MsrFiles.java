package com.sytanex.nebulos.core.msr;

import android.content.Context;

import com.sytanex.nebulos.api.save.SaveRoot;

import java.io.File;
import java.util.function.BiConsumer;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Where the game's files are, and what the game is told about them. */
public final class MsrFiles {

  /** The game's native module, relative to {@link #folder}. */
  public static final String MODULE = "user/msr/recomp-android/libmsr_aot.so";

  public static final MsrFiles INSTANCE = new MsrFiles();

  private MsrFiles() {}

  /**
   * Checks the ROM and the game's module, records the ROM path for the game and sets its save and
   * state folders through {@code setenv}. Returns null when the game can start, else a message
   * for the user.
   */
  public static final String prepare(
      Context context, String rom, BiConsumer<String, String> setenv) {
    File file = rom != null ? new File(rom) : null;
    // A null path, a missing file, a directory or an unreadable file all give the same message.
    if (file == null || !file.isFile() || !file.canRead()) return "The ROM could not be read.";

    File root = INSTANCE.folder(context);
    File native_ = new File(root, "user/msr");
    // The folder is made only when missing. A failed mkdirs stops the launch.
    if (!native_.isDirectory() && !native_.mkdirs()) return "The game's folder could not be made.";
    // The module is looked up under the external "msr" folder, not the app's internal storage.
    if (!new File(root, MODULE).isFile())
      return "The game's code is not on this device yet."
          + "\n\nIt is built from your own game on the Mac and copied here (msr-src/nebulos/push.sh).";

    // tell the game where the ROM is
    FilesKt.writeText(new File(native_, "game-path.txt"), file.getAbsolutePath() + '\n', Charsets.UTF_8);

    // The game reads these variables when it starts, so they must be set before SDL launches it.
    setenv.accept("PWR_SAVE_DIR", SaveRoot.coreSubDir(context, "msr", "saves").getAbsolutePath());
    setenv.accept("MSR_STATE_DIR", SaveRoot.coreSubDir(context, "msr", "states").getAbsolutePath());
    return null;
  }

  public final File folder(Context context) {
    return new File(context.getExternalFilesDir(null), "msr");
  }

}
