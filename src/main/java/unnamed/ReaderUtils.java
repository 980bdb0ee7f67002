package unnamed;

import java.io.BufferedReader;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** Kotlin's BufferedReader.lineSequence, under the name the code imports. */
public final class ReaderUtils {
    private ReaderUtils() {}

    public static Sequence<String> lineSequence(BufferedReader reader) { return TextStreamsKt.lineSequence(reader); }
    public static String readText(BufferedReader reader) { return TextStreamsKt.readText(reader); }
}
