package org.zendazo.hds.explorer.eligibility;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * A calendar day, with no time of day and no zone: a visit date or a date of birth. Immutable.
 *
 * Plain Java.
 */
public final class Day {

    private final LocalDate date;

    private Day(LocalDate date) {
        this.date = date;
    }

    /** The day of {@code year}, {@code month} (1 to 12) and {@code dayOfMonth}. */
    public static Day of(int year, int month, int dayOfMonth) {
        return new Day(LocalDate.of(year, month, dayOfMonth));
    }

    /**
     * Whole years completed from this day to {@code on}: a birthday that {@code on} has not yet
     * reached does not count.
     */
    public int yearsUntil(Day on) {
        // This counts whole years only. From 2008-12-13 to 2026-12-12 it gives 17, and one day
        // earlier gives 18. If on comes before this day, the result is negative.
        return (int) ChronoUnit.YEARS.between(date, on.date);
    }

    /** Calendar days from this day to {@code on}. */
    public long daysUntil(Day on) {
        // From 2026-11-14 to 2026-12-12 this gives 28. If on comes before this day, the result is
        // negative.
        return ChronoUnit.DAYS.between(date, on.date);
    }
}
