package unnamed;

import java.io.File;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

/** Kotlin's file helpers, under the name the code imports. */
public final class FileUtils {
    private FileUtils() {}

    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }
    public static void writeText(File file, String text) { FilesKt.writeText(file, text, kotlin.text.Charsets.UTF_8); }
    public static FileTreeWalk walk(File file) { return FilesKt.walk(file, FileWalkDirection.TOP_DOWN); }
    public static String readText(File file) { return FilesKt.readText(file, kotlin.text.Charsets.UTF_8); }
    public static void writeBytes(File file, byte[] bytes) { FilesKt.writeBytes(file, bytes); }
}
