package unnamed;

import java.io.BufferedReader;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** Kotlin's BufferedReader.lineSequence, under the name the code imports. */
public final class TextReaders {
    private TextReaders() {}

    public static Sequence<String> lines(BufferedReader reader) { return TextStreamsKt.lineSequence(reader); }
    public static Sequence<String> readLines(BufferedReader reader) { return TextStreamsKt.lineSequence(reader); }
}
