package unnamed;

/** The failed outcome of Kotlin's runCatching: holds what was thrown. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) { this.exception = exception; }
}
