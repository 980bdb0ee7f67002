package unnamed;

/** Kotlin's string concatenation (plus), under the name the code imports. */
public final class HashUtil {
    private HashUtil() {}

    public static String concat(String text, String suffix) { return text.concat(suffix); }
}
