package unnamed;

/** Kotlin's unreachable-branch error, under the name the code imports. */
public final class Failures {
    private Failures() {}

    public static void fail() { throw new kotlin.NoWhenBranchMatchedException(); }
}
