package org.zendazo.hds.explorer.idgen;

import java.util.Collection;
import java.util.TreeSet;

/**
 * What the device remembers about the location numbers of one base: the highest number in an unbroken run, and the
 * numbers seen further above it.
 */
public final class LocationNumbers {

    /** How far above the highest known number (or the start) a seen number still extends the run. */
    public static final int REACH = 100;

    /** Highest number of the run; -1 before any. */
    private long highest;

    /** Numbers seen above the highest, beyond its reach. */
    private final TreeSet<Long> reserved = new TreeSet<>();

    public LocationNumbers(Long highest, String reserved) {
        // A null or negative highest both mean nothing is known yet.
        this.highest = highest == null || highest < 0 ? -1 : highest;
        if (reserved != null) {
            for (String number : reserved.split(",")) {
                if (number.trim().matches("[0-9]+")) {
                    this.reserved.add(Long.parseLong(number.trim()));
                }
            }
        }
        // Reserved numbers at or below the highest are already part of the run and are dropped.
        this.reserved.headSet(this.highest, true).clear();
    }

    /**
     * Records a number used under the base. A number within {@link #REACH} of the highest (or of the start) becomes
     * the new highest; one further away is kept as reserved.
     */
    public LocationNumbers see(long number, int start) {
        if (number <= this.highest) {
            return this;
        }
        // For start 1 and nothing known, numbers up to 100 extend the run; with highest 7, up to
        // 107 do. A number further away is only reserved.
        if (number <= Math.max(this.highest, start - 1L) + REACH) {
            this.highest = number;
            this.reserved.headSet(this.highest, true).clear();
        } else {
            this.reserved.add(number);
        }

        // reserved numbers right after the highest join the run
        while (this.reserved.remove(this.highest + 1L)) {
            this.highest++;
        }
        return this;
    }

    /** Keeps the larger highest and the union of both reserved sets. */
    public LocationNumbers merge(LocationNumbers other) {
        if (other == null) {
            return this;
        }
        // Both sets are combined, then the run is closed again in case the union now touches the
        // highest.
        this.highest = Math.max(this.highest, other.highest);
        this.reserved.addAll(other.reserved);
        this.reserved.headSet(this.highest, true).clear();

        while (this.reserved.remove(this.highest + 1L)) {
            this.highest++;
        }
        return this;
    }

    public long highest() {
        return this.highest;
    }

    public boolean isReserved(long number) {
        return this.reserved.contains(number);
    }

    /** The set in ascending order, or null when empty. */
    public String reservedText() {
        if (this.reserved.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Long number : this.reserved) {
            text.append(text.length() == 0 ? "" : ",").append(number);
        }
        return text.toString();
    }

    /**
     * The next number to offer: the first one from past the highest and from the start on that is neither reserved
     * nor held.
     */
    public long next(int start, Collection<Long> held) {
        // For highest 7, start 1 and 8 reserved, the offer is 9; with nothing known it is the
        // start.
        long number = Math.max(this.highest + 1L, start);
        while (this.reserved.contains(number) || (held != null && held.contains(number))) {
            number++;
        }
        return number;
    }
}
