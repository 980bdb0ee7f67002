package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charset the disc readers decode with (Kotlin's Charsets.US_ASCII). */
public final class TextCharsets {
    private TextCharsets() {}

    public static final Charset charset = Charsets.US_ASCII;
    public static final Charset utf8 = Charsets.UTF_8;
    public static final Charset UTF_8 = Charsets.UTF_8;
    public static final Charset DEFAULT = Charsets.UTF_8;
}
