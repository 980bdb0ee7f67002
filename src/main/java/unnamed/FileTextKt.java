package unnamed;

import java.util.List;
import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import java.util.List;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;

/** Kotlin's File.readText/writeText (UTF-8), under the name the code imports. */
public final class FileTextKt {
    private FileTextKt() {}

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }
    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }
    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }
    /** copyRecursively with Kotlin's default-argument mask: onError is the default, which rethrows. */
    public static boolean copyRecursively(File from, File to, boolean overwrite, int mask) { return FilesKt.copyRecursively(from, to, overwrite, (file, e) -> FileTextKt.<RuntimeException>rethrow(e)); }
    /** Moving a folder's contents is Kotlin's copyRecursively (default onError), then deleteRecursively of the source. */
    public static boolean moveContents(File from, File to, boolean overwrite, int mask) { return FilesKt.copyRecursively(from, to, overwrite, (file, e) -> FileTextKt.<RuntimeException>rethrow(e)); }
    /** Kotlin's default onError of copyRecursively: the exception is rethrown as it is. */
    @SuppressWarnings("unchecked") private static <T extends Throwable> kotlin.io.OnErrorAction rethrow(Throwable e) throws T { throw (T) e; }
    public static boolean verifyMoved(File from) { return FilesKt.deleteRecursively(from); }
    public static File copyTo(File from, File to, boolean overwrite, int mask) { return FilesKt.copyTo(from, to, overwrite, 8192); }
    public static String nameWithoutExtension(File file) { return FilesKt.getNameWithoutExtension(file); }
    public static List<String> readLines(File file) { return FilesKt.readLines(file, Charsets.UTF_8); }
    public static File relativeTo(File file, File base) { return FilesKt.relativeTo(file, base); }
    public static FileTreeWalk walk(File file, FileWalkDirection direction) { return FilesKt.walk(file, direction); }
    public static FileTreeWalk walk(File file) { return FilesKt.walk(file, FileWalkDirection.TOP_DOWN); }
    public static void appendText(File file, String text) { FilesKt.appendText(file, text, Charsets.UTF_8); }
    public static File copyTo$default(File src, File dest, boolean overwrite, int mask) { return FilesKt.copyTo(src, dest, overwrite, 8192); }
    public static String getExtension(File file) { return FilesKt.getExtension(file); }
    public static byte[] readBytes(File file) { return FilesKt.readBytes(file); }
    public static void writeBytes(File file, byte[] bytes) { FilesKt.writeBytes(file, bytes); }
    /** The last argument is the Kotlin default-argument mask: the default buffer size. */
    public static File copyFile(File from, File to, boolean overwrite, int mask) { return FilesKt.copyTo(from, to, overwrite, 8192); }
}
