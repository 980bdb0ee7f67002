package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's default text charset, under the name the code imports. */
public final class TextEncoding {
    private TextEncoding() {}

    public static final Charset DEFAULT = Charsets.UTF_8;
}
