package unnamed;

import java.io.BufferedReader;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** Kotlin's BufferedReader.lineSequence, under the name the code imports. */
public final class ReaderExtensions {
    private ReaderExtensions() {}
    public static Sequence<String> lineSequence(BufferedReader reader) { return TextStreamsKt.lineSequence(reader); }
}
