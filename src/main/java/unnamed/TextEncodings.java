package unnamed;

import java.nio.charset.Charset;

/** Kotlin's Charsets, under the name the code imports. */
public final class TextEncodings {
    private TextEncodings() {}

    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;
}
