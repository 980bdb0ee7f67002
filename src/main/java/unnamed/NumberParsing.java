package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's toDoubleOrNull, under the name the code imports. */
public final class NumberParsing {
    private NumberParsing() {}

    public static Double toDoubleOrNull(String text) { return StringsKt.toDoubleOrNull(text); }
}
