package org.zendazo.hds.explorer.idgen;

import java.util.Map;
import java.util.TreeMap;

/**
 * What the device remembers about location numbers, one {@link LocationNumbers} per base, kept as a string.
 * <p>
 * Format: bases separated by {@code ;}, each written as {@code base:highest:reserved}, while the highest may be empty
 * in case just the reserved numbers are kept:
 * <pre>
 *   LHDAALEQCK::1,4          remembers only the reserved numbers of the base
 *   LHDAALEQCK:7             remembers only the highest number of the base
 *   LHDAALEQCK:7:10,14       remembers the reserved numbers of the base too
 *   LHDAALEQCK:7:10,14;LHDAALEQCS:3
 * </pre>
 */
public final class WorkerLocationNumbers {

    /** Keeps them sorted, so the formatted memory is always written the same way. */
    private final Map<String, LocationNumbers> numbers = new TreeMap<>();

    public WorkerLocationNumbers(String text) {
        if (text == null) {
            return;
        }
        for (String entry : text.split(";")) {
            // A limit of three keeps any further colons inside the reserved list, where they are
            // ignored.
            String[] parts = entry.trim().split(":", 3);
            // Entries with no base or a highest that is not digits are skipped rather than failing
            // the whole memory.
            if (parts.length < 2 || parts[0].trim().isEmpty() || !(parts[1].trim().matches("[0-9]*"))) {
                continue;
            }
            Long highest = parts[1].trim().isEmpty() ? null : Long.valueOf(parts[1].trim());
            this.numbers.put(parts[0].trim(), new LocationNumbers(highest, parts.length > 2 ? parts[2] : null));
        }
    }

    /** The set of a base, empty when nothing is remembered about it. */
    public LocationNumbers of(String base) {
        LocationNumbers remembered = base == null ? null : this.numbers.get(base);
        // An unknown base gets a fresh empty set, which is not stored until something is seen.
        return remembered != null ? remembered : new LocationNumbers(null, null);
    }

    public WorkerLocationNumbers see(String base, long number, int start) {
        // Blank bases and negative numbers are ignored.
        if (base == null || base.trim().isEmpty() || number < 0) {
            return this;
        }
        this.numbers.put(base, this.of(base).see(number, start));
        return this;
    }

    /** Merges another memory into this one. */
    public WorkerLocationNumbers merge(WorkerLocationNumbers other) {
        if (other == null) {
            return this;
        }
        for (Map.Entry<String, LocationNumbers> entry : other.numbers.entrySet()) {
            this.numbers.put(entry.getKey(), this.of(entry.getKey()).merge(entry.getValue()));
        }
        return this;
    }

    /** The string form of the memory, or null when nothing is remembered. */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, LocationNumbers> entry : this.numbers.entrySet()) {
            LocationNumbers remembered = entry.getValue();
            String reserved = remembered.reservedText();
            // Bases with nothing remembered are left out, so the text never holds empty entries.
            if (remembered.highest() < 0 && reserved == null) {
                continue; // nothing remembered for this base
            }
            if (text.length() > 0) {
                text.append(";");
            }
            text.append(entry.getKey()).append(":")
                    .append(remembered.highest() < 0 ? "" : String.valueOf(remembered.highest()));
            if (reserved != null) {
                text.append(":").append(reserved);
            }
        }
        return text.length() == 0 ? null : text.toString();
    }
}
