package unnamed;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Kotlin's file functions (UTF-8 text), under the name the code imports. */
public final class FileUtil {
    private FileUtil() {}

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }
    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }
    public static File copyTo(File src, File dest, boolean overwrite, int mask) { return FilesKt.copyTo(src, dest, overwrite, 8192); }
}
