package unnamed;

import java.io.File;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

/** Kotlin's File.walk, under the name the code imports. */
public final class FileWalks {
    private FileWalks() {}

    public static FileTreeWalk walk(File file, FileWalkDirection direction) { return FilesKt.walk(file, direction); }
}
