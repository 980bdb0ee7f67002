package unnamed;

/** The text of a time value appended to a log line (Kotlin's Long.toString). */
public final class TimeValue {
    private TimeValue() {}

    public static String format(long time) { return String.valueOf(time); }
}
