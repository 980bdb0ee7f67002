package unnamed;

import java.io.BufferedReader;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** Kotlin's BufferedReader.lineSequence, under the name the code imports. */
public final class IoUtils {
    private IoUtils() {}

    public static Sequence<String> readLines(BufferedReader reader) { return TextStreamsKt.lineSequence(reader); }
}
