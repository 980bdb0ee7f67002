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
    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }
    public static List<String> readLines(File file) { return FilesKt.readLines(file, Charsets.UTF_8); }
}
