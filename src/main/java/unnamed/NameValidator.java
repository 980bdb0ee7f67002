package unnamed;

/** Kotlin's parameter null check, under the name the code imports. */
public final class NameValidator {
    private NameValidator() {}

    public static void validate(String name) { kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name"); }
}
