package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's Charsets.US_ASCII (disc tags), under its minified name. */
public final class ht {
    private ht() {}

    public static final Charset c = Charsets.US_ASCII;
}
