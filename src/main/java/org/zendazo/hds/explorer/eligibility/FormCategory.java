package org.zendazo.hds.explorer.eligibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Section grouping for the register.
 *
 * <p>Kept apart from {@link CoreTile} because the two answer different questions. <em>Which tile
 * claims a form</em> is internal and has to be exact. <em>What heading the form is shown under</em>
 * is a display decision, so it is a form attribute rather than something the tile implies.
 */
public final class FormCategory {

    public static final String HOUSEHOLD = "HOUSEHOLD";
    public static final String MEMBERSHIP = "MEMBERSHIP";
    public static final String MIGRATION = "MIGRATION";
    public static final String PREGNANCY = "PREGNANCY";
    public static final String DEATH = "DEATH";

    public static final String SOCIO_ECONOMIC = "SOCIO_ECONOMIC";
    public static final String CHILD_HEALTH = "CHILD_HEALTH";
    public static final String ADULT_HEALTH = "ADULT_HEALTH";
    public static final String REPRODUCTIVE_HEALTH = "REPRODUCTIVE_HEALTH";

    public static final String OTHER = "OTHER";

    /** Order the register sections are listed in. */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            HOUSEHOLD, MEMBERSHIP, MIGRATION, PREGNANCY, DEATH,
            SOCIO_ECONOMIC, CHILD_HEALTH, ADULT_HEALTH, REPRODUCTIVE_HEALTH, OTHER));

    private FormCategory() { }

    /** {@code raw} trimmed, or {@link #OTHER} when it is null or blank. */
    public static String of(String raw) {
        // Only whitespace is trimmed; case is kept, so "household" does not equal HOUSEHOLD.
        if (raw == null || raw.trim().isEmpty()) return OTHER;
        return raw.trim();
    }
}
