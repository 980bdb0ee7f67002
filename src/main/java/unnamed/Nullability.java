package unnamed;

/** Kotlin's Result.exceptionOrNull over the values runCatching leaves (a Failure or the value). */
public final class Nullability {
    private Nullability() {}

    public static Throwable exceptionOrNull(Object result) { return result instanceof Failure ? ((Failure) result).exception : null; }
}
