/*
 * Represents a point in time as seconds from the epoch plus a nanosecond part. It offers a
 * range-checked constructor, ordering, equality and hashing over both fields, and an
 * ISO-8601-style toString in UTC. toString splits the seconds into a day number and a second of
 * day and turns the day number into a Gregorian year, month and day. It then appends the time
 * fields and a fraction trimmed in three-digit groups, ending in Z.
 */
package unnamed;

import java.io.Serializable;

public final class Instant implements Comparable, Serializable {
    /**
     * The constructor accepts epochSecond from MIN.epochSecond through MAX.epochSecond inclusive,
     * so these two are the extreme values it admits.
     */
    public static final Instant MIN = new Instant(-31557014167219200L, 0);
    public static final Instant MAX = new Instant(31556889864403199L, 999999999);

    public final long epochSecond;
    public final int nanos;

    public Instant(long epochSecond, int nanos) {
        this.epochSecond = epochSecond;
        this.nanos = nanos;
        if (-31557014167219200L > epochSecond || epochSecond >= 31556889864403200L) {
            ErrorLog.fail("Instant exceeds minimum or maximum instant");
            throw null;
        }
    }

    @Override
    public int compareTo(Object o) {
        // Orders by epochSecond and compares nanos only on a tie, so (5, 900) sorts before (6, 0).
        Instant other = (Instant) o;
        int epochCompare = Intrinsics.compareLongs(this.epochSecond, other.epochSecond);
        int a = epochCompare;
        return a != 0 ? a : Intrinsics.compareInts(this.nanos, other.nanos);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Instant)) return false;
        Instant that = (Instant) other;
        if (this.epochSecond != that.epochSecond) return false;
        if (this.nanos != that.nanos) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h1 = Long.hashCode(this.epochSecond);
        int h2 = this.nanos;
        // Combines nanos, scaled by 51, with the hash of the seconds; instants that are equal have
        // equal fields and therefore equal hashes.
        return h2 * 51 + h1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        long epochSecond = this.epochSecond;
        // floor division and floor modulus by the number of seconds per day
        long days = epochSecond / 86400L;
        // Example: epochSecond -1 gives days 0 by truncation, and the signs differ with a nonzero
        // remainder, so days becomes -1.
        if ((epochSecond ^ 86400L) < 0L && days * 86400L != epochSecond) {
            days += -1L;
        }
        long rem = epochSecond % 86400L;
        // Adds 86400 only when rem is nonzero and has the opposite sign. For rem -1 this gives
        // 86399, which is 23:59:59 of the previous day.
        int secondOfDay = (int) (rem + (86400L & (((rem ^ 86400L) & (-rem | rem)) >> 63)));
        // The day count is shifted so that years start in March, which puts any leap day at the
        // end of a year. Negative shifted counts are first lifted by whole 400-year cycles of
        // 146097 days, and adjust adds those cycles back to the year.
        long zeroDay = 719468L + days;
        long adjust;
        if (zeroDay < 0L) {
            long year400 = (days + 719469L) / 146097L - 1L;
            adjust = year400 * 400L;
            zeroDay += -year400 * 146097L;
        } else {
            adjust = 0L;
        }
        // This estimate can be one year too high; a negative day-of-year reveals that, and the
        // year is stepped back.
        long yearOfEra = (400L * zeroDay + 591L) / 146097L;
        long dayOfYearEstimated = zeroDay - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L + yearOfEra / 400L);
        if (dayOfYearEstimated < 0L) {
            yearOfEra += -1L;
            dayOfYearEstimated = zeroDay - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L + yearOfEra / 400L);
        }
        long yearBase = yearOfEra + adjust;
        int doy = (int) dayOfYearEstimated;
        // Months count from March: marchMonth 0 is March, and 10 and 11 are January and February
        // of the next calendar year, hence marchMonth / 10 added to the year. For doy 0 this
        // yields month 3, day 1; for doy 306 it yields month 1, day 1.
        int marchMonth = (doy * 5 + 2) / 153;
        int month = (marchMonth + 2) % 12 + 1;
        int day = doy - (marchMonth * 306 + 5) / 10 + 1;
        int year = (int) (yearBase + marchMonth / 10);
        int hour = secondOfDay / 3600;
        int secondOfHour = secondOfDay - hour * 3600;
        int minute = secondOfHour / 60;
        int second = secondOfHour - minute * 60;
        // Years with fewer than four digits are padded through an offset of 10000. Year 5 becomes
        // 10005 with the leading 1 deleted, giving 0005, and -5 becomes -10005 with the 1 after
        // the sign deleted, giving -0005.
        if (Math.abs(year) < 1000) {
            StringBuilder yearBuilder = new StringBuilder();
            if (year >= 0) {
                yearBuilder.append(year + 10000);
                yearBuilder.deleteCharAt(0);
            } else {
                yearBuilder.append(year - 10000);
                yearBuilder.deleteCharAt(1);
            }
            builder.append(yearBuilder);
        } else {
            if (year >= 10000) {
                builder.append('+');
            }
            builder.append(year);
        }
        builder.append('-');
        DigitFormatting.appendPadded(builder, builder, month);
        builder.append('-');
        DigitFormatting.appendPadded(builder, builder, day);
        builder.append('T');
        DigitFormatting.appendPadded(builder, builder, hour);
        builder.append(':');
        DigitFormatting.appendPadded(builder, builder, minute);
        builder.append(':');
        DigitFormatting.appendPadded(builder, builder, second);
        int nanos = this.nanos;
        if (nanos != 0) {
            builder.append('.');
            int trailingZeros = 0;
            int[] powersOfTen;
            // Counts the trailing decimal zeros of nanos. With POWERS_OF_TEN[k] used as 10^k,
            // 500000000 has 8 trailing zeros, so substringStart is 6 and 500 + 1000 = 1500 prints
            // as .500 once its leading 1 is cut.
            while (true) {
                powersOfTen = DigitFormatting.POWERS_OF_TEN;
                int next = trailingZeros + 1;
                if (nanos % powersOfTen[next] != 0) {
                    break;
                }
                trailingZeros = next;
            }
            // drop trailing zeros in groups of three digits
            int substringStart = trailingZeros - trailingZeros % 3;
            String nanosString = String.valueOf(nanos / powersOfTen[substringStart] + powersOfTen[9 - substringStart]);
            builder.append(nanosString.substring(1));
        }
        return builder.append('Z').toString();
    }
}
