package unnamed;

import java.util.List;
import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Kotlin's File.readText/writeText (UTF-8), under the name the code imports. */
public final class FileTextKt {
    private FileTextKt() {}

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }
    public static void appendText(File file, String text) { FilesKt.appendText(file, text, Charsets.UTF_8); }
    public static File copyTo$default(File src, File dest, boolean overwrite, int mask) { return FilesKt.copyTo(src, dest, overwrite, 8192); }
    public static byte[] readBytes(File file) { return FilesKt.readBytes(file); }
    public static void writeBytes(File file, byte[] bytes) { FilesKt.writeBytes(file, bytes); }
    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }
    /** The last argument is the Kotlin default-argument mask: the default buffer size. */
    public static File copyTo(File from, File to, boolean overwrite, int mask) { return FilesKt.copyTo(from, to, overwrite, 8192); }
    public static File copyFile(File from, File to, boolean overwrite, int mask) { return FilesKt.copyTo(from, to, overwrite, 8192); }
    public static List<String> readLines(File file) { return FilesKt.readLines(file, Charsets.UTF_8); }
}
