package unnamed;

import java.io.File;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Renamed kotlin-stdlib file helpers. */
public final class xm0 {
    public static List<String> o0(File file) { return FilesKt.readLines(file, Charsets.UTF_8); }
    public static boolean j0(File file) { return FilesKt.deleteRecursively(file); }
    public static void w0(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }
    public static String p0(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
}
