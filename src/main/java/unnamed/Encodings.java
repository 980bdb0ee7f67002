package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charsets the layout archive's names (UTF-8) and four-letter section tags (ASCII) are read in. */
public final class Encodings {
    private Encodings() {}
    public static final Charset TEXT = Charsets.UTF_8;
    public static final Charset TAG = Charsets.US_ASCII;
}
