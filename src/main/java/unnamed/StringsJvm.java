package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's String.equals, under the name the code imports. */
public final class StringsJvm {
    private StringsJvm() {}

    public static boolean textEquals(String a, String b) { return StringsKt.equals(a, b, false); }
}
