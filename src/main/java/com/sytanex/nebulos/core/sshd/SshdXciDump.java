/*
 * Prepares a game's content on first launch from a cartridge image by running a bundled extractor
 * (libhactool.so) as a child process and checking what it produces. dump checks the source
 * extension, the extractor and the user's keys, picks the romfs location through romfsHome, dumps
 * the image's NCAs into a scratch folder, then extracts exefs (and romfs when no finished copy
 * exists) from the two largest NCAs. run feeds the tool's merged output, line by line, to
 * reportNcaProgress or reportExtractProgress. A marker file next to romfs lets later calls skip
 * the long romfs extraction, and the build ID in exefs/main decides whether the result is
 * accepted.
 */
package com.sytanex.nebulos.core.sshd;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.sytanex.nebulos.core.las.FileSizeComparator;

import unnamed.AndroidUtils;
import unnamed.ArrayUtils2;
import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import unnamed.GameDumper;
import unnamed.MathUtil;
import unnamed.PrepareException;
import kotlin.text.StringsKt;

/**
 * Holds no mutable fields, so the single INSTANCE can serve every call; each dump keeps its state
 * in locals and on disk.
 */
public final class SshdXciDump implements GameDumper {
   private static final long GB = 1073741824L;
   // Approximate file count of the game's ROMFS; only used to drive a progress bar
   // during extraction from hactool's "Saving " output lines.
   private static final float ROMFS_FILES = 876.0F;
   private static final String TAG = "SshdXciDump";
   public static final SshdXciDump INSTANCE = new SshdXciDump();
   // Build ID (bytes 64..72 of exefs/main) expected for version 1.0.1.
   private static final byte[] MAIN_BUILD_ID_101 = new byte[]{
           (byte) 0x54, (byte) 0x41, (byte) 0xaf, (byte) 0x3c, (byte) 0x89, (byte) 0xf9, 0x7e, 0x1d
   };

   private SshdXciDump() {
   }

   /**
    * Returns a JSON summary on success; every rejected input or failed step surfaces as a
    * PrepareException carrying a message for the user, and the scratch folders are cleaned in the
    * finally block whatever the outcome.
    */
   @Override
   public JSONObject dump(
           Context ctx,
           String sourcePath,
           File contentDir,
           String displayName,
           Function2 onProgress
   ) throws IOException, JSONException, PrepareException {
      String src = sourcePath;
      String targetName = displayName;
      // Takes the text after the last dot, or an empty string when there is none, lowercased with
      // Locale.ROOT so "GAME.XCI" passes on every device locale.
      String ext = StringsKt.substringAfterLast(src, '.', "").toLowerCase(Locale.ROOT);
      if (!ext.equals("xci")) {
         throw new PrepareException(targetName, targetName + " must be an XCI (cartridge image) for this core.\nA ."
                 + ext + " file is not supported yet.");
      }
      File tool = new File(ctx.getApplicationInfo().nativeLibraryDir, "libhactool.so");
      if (!tool.isFile()) {
         throw new PrepareException(targetName, "The game-file extractor is missing from this build.");
      }
      File keys = new File(ctx.getExternalFilesDir(null), "keys/prod.keys");
      if (!keys.isFile()) {
         throw new PrepareException(targetName,
                 CommonUtils.concat2("Your Switch keys were not found.\nPut your own prod.keys in the Nebulos keys folder:\n",
                         keys.getParent())
         );
      }

      File romfs = romfsHome(sourcePath, contentDir);
      File tmpPart = new File(romfs.getParentFile(), "romfs.part");
      File marker = new File(romfs.getParentFile(), "romfs.complete");
      // Both conditions are needed: romfs.part is renamed to romfs and only then is the marker
      // written, so a directory without the marker is an interrupted extraction.
      boolean haveRomfs = marker.isFile() && romfs.isDirectory();
      File tmp = new File(romfs.getParentFile(), ".xci-tmp");

      File parent = romfs.getParentFile();
      if (parent != null) {
         //noinspection ResultOfMethodCallIgnored
         parent.mkdirs();
      }

      if (!haveRomfs) {
         Throwable f = null;
         long free = 0L;
         try {
            free = new StatFs(romfs.getParentFile().getPath()).getAvailableBytes();
         } catch (Throwable t) {
            if (f == null) {
               f = t;
            }
         }

         // An unreadable volume is treated as having unlimited space.
         long avail = (f != null) ? Long.MAX_VALUE : free;
         // 21474836480 is 20 × GB. The figure in the message uses integer division, so 15.9 GB
         // free is reported as "15 GB".
         if (avail < 21474836480L) {
            throw new PrepareException(targetName,
                    "Not enough free space for the first launch.\n" + targetName
                            + " needs about 20 GB free on the volume holding the game file (about 27 GB are kept afterwards); "
                            + (avail / GB) + " GB are free."
            );
         }
      }

      // Cleared before use so NCAs left by an earlier failed run are not picked up by the
      // listFiles filter below.
      FilesKt.deleteRecursively(tmp);
      tmp.mkdirs();
      try {
         onProgress.invoke(0.01F, "Reading " + targetName + " from the XCI (first launch only)");
         IntRef ncaLines = new IntRef();
         String keysPath = keys.getPath();
         String securedirArg = "--securedir=" + tmp.getPath();
         // The first pass writes the image's secure-partition NCAs into tmp; progress runs between
         // 0.01 and 0.3.
         run(tool, ArraysKt.asList(new String[]{"-k", keysPath, "--disablekeywarns", "-t", "xci", securedirArg, src}),
                 line -> reportNcaProgress(ncaLines, onProgress, targetName, (String) line));
         File[] ncas = tmp.listFiles(SshdXciDump::isGameNca);
         List ncaFiles = null;
         if (ncas != null) {
            // Largest first: the base game, then the update
            ncaFiles = ArraysKt.sortedWith(ncas, new FileSizeComparator<>());
         }
         if (ncaFiles == null) {
            ncaFiles = CollectionsKt.emptyList();
         }

         // The order matters: the update is assumed to be the second-largest game NCA, so at least
         // two are required.
         if (ncaFiles.isEmpty()) {
            throw new PrepareException(targetName,
                    "No game data was found in the XCI.\n(Is it a complete, unmodified dump of the cartridge?)");
         } else if (ncaFiles.size() < 2) {
            throw new PrepareException(targetName,
                    "This XCI has no update.\nThis core runs The Legend of Zelda: Skyward Sword HD 1.0.1, which needs the update the cartridge image normally carries.");
         } else {
            File base = (File) ncaFiles.get(0);
            File update = (File) ncaFiles.get(1);

            // Drop leftovers of any old source; romfs is kept.
            File[] oldEntries = contentDir.listFiles();
            if (oldEntries != null) {
               for (File oldEntry : oldEntries) {
                  // Keeps romfs, the scratch folder holding the NCAs just dumped, and the marker;
                  // exefs and any romfs.part are removed here.
                  if (!Intrinsics.areEqual(oldEntry.getName(), "romfs") && !oldEntry.equals(tmp) && !oldEntry.equals(marker)) {
                     FilesKt.deleteRecursively(oldEntry);
                  }
               }
            }
            //noinspection ResultOfMethodCallIgnored
            new File(contentDir, "romfs").mkdirs();

            List extractArgs = ArraysKt.toMutableList(new String[]{
                    "-k", keys.getPath(), "--disablekeywarns", "-t", "nca",
                    "--basenca=" + base.getPath(),
                    "--exefsdir=" + new File(contentDir, "exefs").getPath()
            });
            // Without this argument the tool extracts only exefs, which lets a finished romfs be
            // reused across calls.
            if (!haveRomfs) {
               FilesKt.deleteRecursively(tmpPart);
               extractArgs.add("--romfsdir=" + tmpPart.getPath());
            }
            extractArgs.add(update.getPath());
            IntRef extractLines = new IntRef();
            onProgress.invoke(0.31F, "Extracting " + targetName + " game files (first launch only)");
            // Base and update are passed together so the tool applies the update to the base;
            // progress runs between 0.31 and 0.67.
            run(tool, extractArgs, line -> reportExtractProgress(extractLines, onProgress, targetName, (String) line));

            if (!haveRomfs) {
               FilesKt.deleteRecursively(romfs);
               // Old romfs is deleted first because the rename needs a free target; both paths
               // share one parent, so this is a rename within the same folder.
               if (!tmpPart.renameTo(romfs)) {
                  throw new PrepareException(targetName,
                          "Could not finish the game files (" + tmpPart.getPath() + ").");
               }
               // Written last, so the marker exists only after a complete, renamed romfs.
               FilesKt.writeText(marker, "1.0.1", Charsets.UTF_8);
            }

            File main = new File(contentDir, "exefs/main");
            byte[] id = null;
            if (main.isFile()) {
               InputStream ins = new FileInputStream(main);
               try {
                  byte[] head = new byte[72];
                  ins.read(head);
                  // Keeps bytes 64 up to 72 of the header, the eight bytes compared with
                  // MAIN_BUILD_ID_101.
                  id = ArrayUtils2.sliceBytes(64, head, 72);
               } catch (Throwable t) {
                  CloseableHelper.closeFinally(ins, t);
                  throw t;
               }
               ins.close();
            }

            // On a mismatch everything in contentDir is wiped, including a local romfs and its
            // marker, so the next attempt starts over; a romfs kept on external storage stays.
            if (id == null || !Arrays.equals(id, MAIN_BUILD_ID_101)) {
               File[] leftover = contentDir.listFiles();
               if (leftover != null) {
                  for (File oldEntry : leftover) {
                     FilesKt.deleteRecursively(oldEntry);
                  }
               }
               throw new PrepareException(targetName,
                       "This XCI's update is not The Legend of Zelda: Skyward Sword HD 1.0.1.\nThis core runs version 1.0.1 only.");
            } else {
               // When romfs lives outside contentDir, its absolute path is recorded in
               // romfs.override next to the other content.
               if (!Intrinsics.areEqual(romfs.getAbsolutePath(), new File(contentDir, "romfs").getAbsolutePath())) {
                  FilesKt.writeText(new File(contentDir, "romfs.override"), romfs.getAbsolutePath(), Charsets.UTF_8);
               }

               onProgress.invoke(1.0F, targetName + " game files ready");
               return new JSONObject()
                       .put("ok", true)
                       .put("displayVersion", "1.0.1")
                       .put("version", "1.0.1")
                       .put("source", "XCI base + update (hactool)");
            }
         }
      } finally {
         FilesKt.deleteRecursively(tmp);
         // Removes a half-written romfs.part after any failure, unless the marker shows extraction
         // finished.
         if (tmpPart.exists() && !marker.isFile()) {
            FilesKt.deleteRecursively(tmpPart);
         }
      }
   }

   /**
    * Matches the first folder under /storage: for "/storage/1234-ABCD/Games/a.xci" the root is
    * "/storage/1234-ABCD", and if that folder is a writable directory romfs goes under its
    * Nebulos-gamedata folder. Any other path, or an unwritable root, falls back to
    * contentDir/romfs.
    */
   public final File romfsHome(String sourcePath, File contentDir) {
      File imported = null;
      Pattern storageRoot = Pattern.compile("^(/storage/[^/]+)/");

      Matcher matcher = storageRoot.matcher(sourcePath);
      String root;
      if (matcher.find() && (root = matcher.group(1)) != null) {
         imported = new File(root);
      }

      if (imported != null && imported.isDirectory() && imported.canWrite()) {
         return new File(imported, "Nebulos-gamedata/01002DA013484000/romfs");
      } else {
         return new File(contentDir, "romfs");
      }
   }

   /**
    * Counts only "Saving …nca" lines against 12 expected NCAs; the sixth such line gives 6 / 12 =
    * 0.5, capped at 1 before MathUtil.mapRange is applied with bounds 0.3 and 0.01.
    */
   public static final Unit reportNcaProgress(IntRef ncaLines, Function2 onProgress, String targetName, String line) {
      if (StringsKt.startsWith(line, "Saving ", false) && StringsKt.endsWith(line, ".nca", false)) {
         float nca = ++ncaLines.element / 12.0F;
         onProgress.invoke(MathUtil.mapRange(nca > 1.0F ? 1.0F : nca, 0.3F, 0.01F), "Reading " + targetName + " from the XCI (first launch only)");
      }

      return Unit.INSTANCE;
   }

   public static final Unit reportExtractProgress(IntRef dumped, Function2 onProgress, String targetName, String line) {
      if (StringsKt.startsWith(line, "Saving ", false)) {
         float progress = ++dumped.element / ROMFS_FILES;
         onProgress.invoke(MathUtil.mapRange(progress > 1.0F ? 1.0F : progress, 0.67F, 0.31F), "Extracting " + targetName + " game files (first launch only): " + dumped.element);
      }

      return Unit.INSTANCE;
   }

   /**
    * Accepts files whose names match ".nca" but not ".cnmt.nca" (as checked by
    * AndroidUtils.fileNameMatches) and that are larger than 20971520 bytes (20 MiB).
    */
   public static final boolean isGameNca(File f) {
      return f.isFile() && AndroidUtils.fileNameMatches(f, ".nca", false) && !AndroidUtils.fileNameMatches(f, ".cnmt.nca", false) && f.length() > 20971520L;
   }

   /**
    * Prepends the tool path to args and merges stderr into stdout, so onLine sees both streams in
    * one order.
    */
   private final void run(File tool, List<String> args, Function1 onLine) {
      try {
         Process process = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(tool.getPath()), args)).redirectErrorStream(true).start();
         // Keeps the last few output lines for the error report
         ArrayDeque<String> tail = new ArrayDeque<>();
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);

         try {
            Iterator iterator = TextStreamsKt.lineSequence(reader).iterator();

            while (iterator.hasNext()) {
               String line = (String) iterator.next();
               onLine.invoke(line);
               tail.addLast(line);
               // Holds at most six lines, the newest last.
               if (tail.size() > 6) {
                  tail.removeFirst();
               }
            }
         } catch (Throwable t) {
            // On a read or callback failure the reader is closed and the child process killed
            // before rethrowing.
            CloseableHelper.closeFinally(reader, t);
            process.destroy();
            throw t;
         }
         reader.close();

         // Waits only after the output has ended; a non-zero exit logs the kept lines joined by "
         // | " and throws with the last line.
         int ex = process.waitFor();
         if (ex != 0) {
            String log = CollectionsKt.joinToString(tail, " | ", "", "", -1, "...", null);
            Log.e("SshdXciDump", "hactool exit " + ex + ": " + log);
            String lastLine = tail.peekLast();
            String last = lastLine == null ? "" : lastLine;
            throw new PrepareException("Skyward Sword HD", "Reading the game file failed (hactool exit " + ex + ").\n" + last);
         }
      } catch (Throwable t) {
         // Checked exceptions such as IOException, InterruptedException or the PrepareException
         // above pass through unchanged despite run declaring none.
         throw sneakyThrow(t);
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
