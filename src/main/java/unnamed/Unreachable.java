package unnamed;

/** Kotlin's error(): throws IllegalStateException with the message, under the name the code imports. */
public final class Unreachable {
    private Unreachable() {}
    public static Void fail(String message) { throw new IllegalStateException(message); }

    public static Void report(String message) { throw new IllegalStateException(message); }
}
