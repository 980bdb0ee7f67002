/*
 * Mutable calendar settings (start, end, opening month, first weekday and a date filter) that
 * copy() turns into a CalendarBounds. It converts millis fields into CalendarMonth values and
 * passes the validator through a Bundle.
 */
package unnamed;

import android.os.Bundle;

public final class CalendarConstraintsBuilder {
    public int firstDayOfWeek;
    public Long openAt;
    public DateFilter validator;
    public long start;
    public long end;

    public static final int INVALID_VALUE = 0;

    /**
     * The limits come from CalendarMonth values for 1900 month 0 and 2100 month 11, each passed
     * through UtcDates.canonicalize.
     */
    public static final long MIN_VALID_DATE = UtcDates.canonicalize(CalendarMonth.of(1900, 0).timeInMillis);
    public static final long MAX_VALID_DATE = UtcDates.canonicalize(CalendarMonth.of(2100, 11).timeInMillis);

    public final CalendarBounds copy() {
        Bundle bundle = new Bundle();
        // The validator is written to a Bundle and read back, so the bounds get the instance the
        // Bundle returns rather than the field itself.
        bundle.putParcelable("DEEP_COPY_VALIDATOR_KEY", this.validator);

        Long openAt = this.openAt;
        // A null openAt stays null; otherwise its millis become a CalendarMonth.
        CalendarMonth openAtClone = (openAt == null) ? null : CalendarMonth.fromMillis(openAt.longValue());

        Object validatorCopy = bundle.getParcelable("DEEP_COPY_VALIDATOR_KEY");

        return new CalendarBounds(CalendarMonth.fromMillis(this.start), CalendarMonth.fromMillis(this.end), (DateFilter)validatorCopy,
                openAtClone, this.firstDayOfWeek);
    }
}
