/*
 * Checks a user's ROM, turns it into the port's asset file, and tracks whether that file is
 * current. buildAssets accepts only a 512 KB ROM whose SHA-1 matches the stored digest, then has
 * SmwAssets build the data, writes it under files/smw and stamps the builder version. hasAssets
 * trusts that stamp, or else links a copy from ExternalData when its noted version matches.
 */
package com.sytanex.nebulos.core.smw;

import android.content.Context;

import com.sytanex.nebulos.api.ExternalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.CloseableHelper;
import unnamed.CommonUtils;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SmwFiles {
   public static final String INI = "smw.ini";
   private static final int HEADER = 512;
   private static final int ROM_SIZE = 524288;
   private static final String BUILDER_VERSION = "1";
   private static final String ASSETS_FILE = "smw_assets.dat";
   private static final String US_ROM_SHA1 = "6b47bb75d16514b6a476aa0c73a683a2a4c18765";
   public static final SmwFiles INSTANCE = new SmwFiles();

   private SmwFiles() {
   }

   // The built assets are current when they exist and the stamp holds the builder version.
   private final boolean current(Context context) {
      // File.length is 0 for a missing file, so this rejects both absent and empty asset files
      // before the stamp is read.
      if (new File(this.dataDir(context), "smw_assets.dat").length() > 0L) {
         File stampFile = this.stamp(context);
         if (!stampFile.isFile()) {
            stampFile = null;
         }

         String version = stampFile != null ? FilesKt.readText(stampFile, Charsets.UTF_8) : null;
         // A missing stamp gives null, which never equals the version, so an asset file without a
         // stamp counts as stale.
         if (Intrinsics.areEqual(version, "1")) {
            return true;
         }
      }

      return false;
   }

   // Hex SHA-1 of the bytes from the given offset to the end.
   private final String sha1(byte[] bytes, int offset) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(bytes, offset, bytes.length - offset);
      byte[] hash = digest.digest();
      StringBuilder builder = new StringBuilder();
      for (byte b : hash) {
         // Formatter prints a negative byte as unsigned with %x, so every byte becomes exactly two
         // lower-case digits and the result is 40 characters.
         builder.append(String.format("%02x", b));
      }
      return builder.toString();
   }

   private final File stamp(Context context) {
      return new File(this.dataDir(context), ".assets-version");
   }

   private final String wrongRom(String reason) {
      return CommonUtils.concat2("This is not the supported ROM.\n\nThe port needs the US release of Super Mario World (512 KB .sfc). Choose another engine for this game to play other versions.\n\nThis file: ", reason);
   }

   /**
    * Returns null on success and otherwise a message for the user; progress is handed straight to
    * SmwAssets.build.
    */
   public final String buildAssets(Context context, File romFile, Function1<Float, Unit> progress) throws IOException, NoSuchAlgorithmException {
      if (!romFile.isFile()) {
         return CommonUtils.concat2("The ROM was not found: ", romFile.getPath());
      }

      // Accept the bare ROM or one with a 512-byte copier header.
      long length = romFile.length();
      if (length != ROM_SIZE && length != ROM_SIZE + HEADER) {
         return this.wrongRom(length + " bytes");
      }

      byte[] romBytes = FilesKt.readBytes(romFile);
      // Hashing from length minus ROM_SIZE skips any header: a 524288-byte file is hashed from
      // offset 0 and a 524800-byte file from offset 512, so both hash the same 524288 ROM bytes.
      String hash = this.sha1(romBytes, romBytes.length - ROM_SIZE);
      if (!Intrinsics.areEqual(hash, "6b47bb75d16514b6a476aa0c73a683a2a4c18765")) {
         return this.wrongRom(CommonUtils.concat2("SHA-1 ", hash));
      }

      byte[] assets = SmwAssets.INSTANCE.build(romBytes, progress);
      File dir = this.dataDir(context);
      // Writing under a temporary name and then renaming means the final name never holds a
      // half-written file.
      File tmpFile = new File(dir, "smw_assets.dat.tmp");
      FilesKt.writeBytes(tmpFile, assets);
      if (!tmpFile.renameTo(new File(dir, "smw_assets.dat"))) {
         return "Could not write the game data.";
      }

      FilesKt.writeText(this.stamp(context), "1", Charsets.UTF_8);
      return null;
   }

   public final File dataDir(Context context) {
      File dir = new File(context.getFilesDir(), "smw");
      dir.mkdirs();
      return dir;
   }

   // Copies the bundled default settings unless a non-empty file already exists.
   public final void ensureSettings(Context context) throws IOException {
      File settings = new File(this.dataDir(context), "smw.ini");
      if (settings.length() > 0L) {
         return;
      }

      InputStream input = context.getAssets().open("smw/smw.ini");

      try {
         FileOutputStream output = new FileOutputStream(settings);

         try {
            ByteStreamsKt.copyTo(input, output, 8192);
         } catch (Throwable e) {
            CloseableHelper.closeFinally(output, e);
            throw e;
         }

         output.close();
      } catch (Throwable e) {
         CloseableHelper.closeFinally(input, e);
         throw e;
      }

      input.close();
   }

   public final boolean hasAssets(Context context) {
      if (this.current(context)) {
         return true;
      }

      ExternalData data = ExternalData.INSTANCE;
      // Falls back to ExternalData only when it notes the same builder version for smw; any local
      // asset file is deleted before linking.
      if (Intrinsics.areEqual(data.note(context, "smw", ".assets-version"), "1")) {
         (new File(this.dataDir(context), "smw_assets.dat")).delete();
         // A non-empty result from link counts as success; the stamp is then written, and
         // current() re-checks that the asset file actually has content.
         if (!data.link(context, "smw", this.dataDir(context), CollectionsKt.listOf(new String[]{"smw_assets.dat"})).isEmpty()) {
            FilesKt.writeText(this.stamp(context), "1", Charsets.UTF_8);
            return this.current(context);
         }
      }

      return false;
   }
}
