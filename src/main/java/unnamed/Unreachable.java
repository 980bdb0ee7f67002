package unnamed;

/** Kotlin's error(message): throws IllegalStateException with the message. */
public final class Unreachable {
    private Unreachable() {}

    public static Void report(String message) { throw new IllegalStateException(message); }
}
