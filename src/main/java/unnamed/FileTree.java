package unnamed;

import java.io.File;

import kotlin.io.FilesKt;

/** Kotlin's File.deleteRecursively, under the name the code imports. */
public final class FileTree {
    private FileTree() {}

    public static boolean deleteAll(File file) { return FilesKt.deleteRecursively(file); }
}
