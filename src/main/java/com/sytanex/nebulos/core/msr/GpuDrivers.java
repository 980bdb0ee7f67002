package com.sytanex.nebulos.core.msr;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unpacks GPU driver packages (a .zip whose meta.json names the driver library) into the app's
 * storage, and installs the bundled turnip driver.
 */
final class GpuDrivers {

  /** Folder name of the bundled driver. */
  static final String BUNDLED = "nebulos-turnip";
  /**
   * Cap on the total unpacked size across all entries: 512L << 20 = 536,870,912 bytes (512 MiB).
   */
  private static final long MAX_BYTES = 512L << 20;

  private GpuDrivers() {}

  /** {@code [folderName, ""]} on success, or {@code ["", error]}. */
  public static String[] install(ContentResolver cr, Uri uri, File driversDir) {
    try (InputStream in = cr.openInputStream(uri)) {
      // A null name makes the folder name come from meta.json. Read failures come back as ["",
      // error] instead of being thrown.
      return install(in, driversDir, null);
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      return new String[] {"", "That file could not be read (" + e.getMessage() + ")."};
    }
  }

  /**
   * The whole job in one place, shared by the importer and the bundled auto-install: unpack into
   * a staging folder, check meta.json, and only then move the finished folder into place, so a
   * bad zip leaves nothing behind.
   *
   * @param name  folder name, or null to derive one from the meta.json.
   * @return If successful: [folderName, ""], where folderName is the name the caller passed or the
   *         one derived from the zip; otherwise ["", error].
   */
  private static String[] install(InputStream zipStream, File driversDir, String name) {
    // Starts with a dot, and folderName strips leading dots, so no driver folder can share this
    // name.
    File bare = new File(driversDir, ".installing");
    // Clears anything an interrupted earlier install left here.
    deleteTree(bare);
    if (!bare.mkdirs())
      return new String[] {"", "Could not make a folder for the driver in the app's storage."};

    byte[] buf = new byte[64 * 1024];
    long total = 0;
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(zipStream))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) continue;
        // Only the file name is kept, so every entry lands at the top of the staging folder.
        // Entries with the same leaf overwrite each other, and the later one wins.
        String leaf = new File(entry.getName()).getName();
        if (leaf.isEmpty() || leaf.startsWith(".")) continue;
        try (OutputStream out = new FileOutputStream(new File(bare, leaf))) {
          int n;
          // The limit counts bytes actually read, not the sizes the zip declares.
          while ((n = zip.read(buf)) > 0) {
            total += n;
            if (total > MAX_BYTES) throw new IOException("over 512 MB unpacked");
            out.write(buf, 0, n);
          }
        }
      }
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      deleteTree(bare);
      return new String[] {"", "That file could not be read as a .zip (" + e.getMessage() + ")."};
    }

    final String lib;
    File meta = new File(bare, "meta.json");
    try {
      // A missing meta.json throws FileNotFoundException and ends in the error below. Content past
      // 1 MiB is cut off by readText.
      JSONObject data = new JSONObject(readText(meta));
      String metaName = data.optString("name").trim();
      String metaVer = data.optString("driverVersion").trim();
      lib = data.optString("libraryName").trim();
      // For example, name "Turnip" with driverVersion "24.1" gives "Turnip-24.1". With no name,
      // libraryName is used without the version.
      if (name == null) {
        if (metaName.isEmpty()) metaName = lib;
        else if (!metaVer.isEmpty()) metaName += "-" + metaVer;
        name = folderName(metaName);
      }
    } catch (IOException | JSONException e) {
      deleteTree(bare);
      return new String[] {
        "", "That .zip has no readable meta.json: it is not a driver package made for emulators."
      };
    }
    // The library must be a plain file name, because entries were flattened to the top level.
    if (lib.isEmpty() || lib.contains("/") || !new File(bare, lib).isFile()) {
      deleteTree(bare);
      return new String[] {
        "",
        "That driver package has no driver library ("
            + (lib.isEmpty() ? "its meta.json names none" : lib + " is not in it")
            + ").",
      };
    }

    File dest = new File(driversDir, name);
    // Removes an earlier folder of the same name, so the rename has no existing target.
    deleteTree(dest);
    if (!bare.renameTo(dest)) { // Same directory, so atomic
      deleteTree(bare);
      return new String[] {"", "Could not put the driver in place in the app's storage."};
    }

    // Makes the files read-only for everyone. The staging folder has no subfolders to walk.
    File[] children = dest.listFiles();
    if (children != null) for (File f : children) f.setWritable(false, false);
    return new String[] {name, ""};
  }

  /**
   * Recursive. listFiles gives null for plain files and missing paths, so those are just deleted.
   * Failed deletes are ignored.
   */
  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteTree(c);
    f.delete();
  }

  /** A folder name made of safe characters only, at most 64 of them. */
  private static String folderName(String displayName) {
    StringBuilder sb = new StringBuilder();
    // Each input character gives one output character, so only the first 64 are used.
    for (int i = 0; i < displayName.length() && sb.length() < 64; i++) {
      char c = displayName.charAt(i);
      boolean safe =
          (c >= 'a' && c <= 'z')
              || (c >= 'A' && c <= 'Z')
              || (c >= '0' && c <= '9')
              || c == '.'
              || c == '-'
              || c == '_';
      sb.append(safe ? c : '_');
    }
    while (sb.length() > 0 && sb.charAt(0) == '.') sb.deleteCharAt(0); // never write a hidden folder
    // Falls back to "driver" when nothing is left, for example for "...".
    return sb.length() > 0 ? sb.toString() : "driver";
  }

  private static String readText(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      // Reads at most 1 << 20 = 1,048,576 bytes. Stops early if the file is shorter than its
      // reported length.
      int max = (int) Math.min(f.length(), 1 << 20);
      byte[] b = new byte[max];
      int n = 0;
      while (n < b.length) {
        int r = in.read(b, n, b.length - n);
        if (r <= 0) break;
        n += r;
      }
      return new String(b, 0, n, StandardCharsets.UTF_8);
    }
  }

  /**
   * Installs the bundled turnip driver. Safe to call on every launch: it reinstalls only when the
   * driver folder or its stamp is missing, or the app was updated since the last install.
   */
  public static void installBundled(Context context) {
    File dir = new File(context.getFilesDir(), "msr/gpu_drivers");
    // Holds the package's lastUpdateTime as decimal text. A mismatch means the app was updated
    // since the last install.
    File stamp = new File(dir, ".bundled");
    try {
      String updateTime =
          Long.toString(
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
      if (new File(dir, GpuDrivers.BUNDLED).isDirectory()
          && stamp.isFile()
          && GpuDrivers.readText(stamp).equals(updateTime)) {
        return; // already installed for this build
      }
      try (InputStream zip = context.getAssets().open("eden_turnip_driver.zip")) {
        // Uses the fixed name BUNDLED, not the meta.json one, so the check above can find it.
        String[] r = install(zip, dir, BUNDLED);
        if (r[0].isEmpty()) {
          System.err.println("msr: the bundled GPU driver: " + r[1]);
          return;
        }
      }
      // Written only after a successful install, so a failed one is retried on the next launch.
      try (OutputStream out = new FileOutputStream(stamp)) {
        out.write(updateTime.getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException | PackageManager.NameNotFoundException e) {
      System.err.println("msr: the bundled GPU driver: " + e);
    }
  }
}
