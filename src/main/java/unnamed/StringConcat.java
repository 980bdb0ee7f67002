package unnamed;

/** String concatenation, under the name the code imports. */
public final class StringConcat {
    private StringConcat() {}

    public static String concat(String a, String b, String c) { return a + b + c; }
}
