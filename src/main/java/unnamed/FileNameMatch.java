package unnamed;

import java.io.File;

import kotlin.text.StringsKt;

/** Kotlin's endsWith on a file's name, under the name the code imports. */
public final class FileNameMatch {
    private FileNameMatch() {}

    public static boolean endsWith(File file, String suffix, boolean ignoreCase) { return StringsKt.endsWith(file.getName(), suffix, ignoreCase); }
}
