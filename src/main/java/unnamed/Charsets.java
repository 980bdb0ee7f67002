package unnamed;

import java.nio.charset.Charset;

/** Kotlin's Charsets, under the name the code imports. */
public final class Charsets {
    private Charsets() {}

    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;
}
