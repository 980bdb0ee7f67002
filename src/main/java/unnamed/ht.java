package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charset disc headers and ISO9660 names are read in (Kotlin's Charsets.US_ASCII), under its minified name. */
public final class ht {
    private ht() {}

    public static final Charset c = Charsets.US_ASCII;
}
