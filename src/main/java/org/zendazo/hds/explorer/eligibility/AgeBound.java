/*
 * Turns a stored age limit and its unit into a display value and unit word. Any unit other than
 * days is shown as years, unchanged. A day count is rewritten in the first of years, months or
 * weeks that divides it exactly.
 */
package org.zendazo.hds.explorer.eligibility;

/** An age boundary with a properly pluralised, humanised unit. */
public final class AgeBound {

    public final int value;
    public final String unit;

    private AgeBound(int value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public static AgeBound of(int storedValue, String storedUnit) {
        if (!Eligibility.UNIT_DAYS.equals(storedUnit)) {
            return new AgeBound(storedValue, word(storedValue, "year"));
        }
        // The order of checks decides ties: 210 days divides by both 30 and 7, so it gives "7
        // months", not "30 weeks". Zero and negative counts skip every branch and stay in days.
        if (storedValue > 0 && storedValue % 365 == 0) {
            return new AgeBound(storedValue / 365, word(storedValue / 365, "year"));
        }
        if (storedValue > 0 && storedValue % 30 == 0) {
            return new AgeBound(storedValue / 30, word(storedValue / 30, "month"));
        }
        if (storedValue > 0 && storedValue % 7 == 0) {
            return new AgeBound(storedValue / 7, word(storedValue / 7, "week"));
        }
        return new AgeBound(storedValue, word(storedValue, "day"));
    }

    private static String word(int value, String singular) {
        // Only exactly 1 takes the singular, so 0 gives "0 days".
        return value == 1 ? singular : singular + "s";
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
