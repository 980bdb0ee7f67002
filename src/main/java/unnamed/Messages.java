package unnamed;

/** Kotlin's error(): throws IllegalStateException with the message, under the name the code imports. */
public final class Messages {
    private Messages() {}
    public static Void report(String message) { throw new IllegalStateException(message); }
}
