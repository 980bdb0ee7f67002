package unnamed;

/** Kotlin's string plus, under the name the code imports. */
public final class Strings {
    private Strings() {}

    public static String concat(String a, String b) { return a + b; }
}
