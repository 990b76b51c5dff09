package org.zendazo.hds.explorer.eligibility;

import java.util.Collections;
import java.util.List;

/**
 * The attributes of a <em>form definition</em> that the eligibility methodology depends on.
 *
 * <p>Every decision in {@link EligibilityEvaluator} reads these fields: one plain value object,
 * assembled where the data exists and consumed there.
 *
 * <p>Plain Java. No Android types.
 */
public final class FormFacts {

    public enum Repeat {
        /** Once per subject and visit. */
        ONCE_PER_VISIT,
        /** Once per subject and round. */
        ONCE_PER_ROUND,
        /** Always available, however often it is done. */
        MANY_PER_VISIT
    }

    /** Gender value that fits both sexes. */
    public static final String GENDER_ALL = "ALL";

    /** {@code SCOPE_CORE} or {@code SCOPE_ADD_ON} – where the form is positioned */
    public String scope = SCOPE_ADD_ON;
    /** Handler that writes the form; {@code OBSERVATION_HANDLER} for forms written as observations */
    public String writeHandler = OBSERVATION_HANDLER;

    public static final String SCOPE_CORE = "CORE";
    public static final String SCOPE_ADD_ON = "ADD_ON";

    public static final String OBSERVATION_HANDLER = "OBSERVATION";

    // -- core-ness --------------------------------------------------------------------------

    /**
     * Which core tile evaluates this form, or null.
     *
     * <p>When set, the tile is authoritative and the attribute-based scope/writeHandler logic below
     * is bypassed.
     */
    public CoreTile tile;

    // -- subject ----------------------------------------------------------------------------

    /** The form is about a member. */
    public boolean memberForm;
    /** The form is about a household, and must be filed against the resident head. */
    public boolean householdHeadForm;
    /** The form is about a household, keyed by the household's own unique code. */
    public boolean householdForm;
    /** The form concerns a region. */
    public boolean regionForm;

    // -- the literal criteria ----------------------------------------------------------------

    /** M, F, or {@link #GENDER_ALL}. */
    public String gender = GENDER_ALL;
    /** Lower age bound, whole years. */
    public int minAge = 0;
    /** Upper age bound, whole years. */
    public int maxAge = 120;
    /** Lower age bound in days, or null when the band is measured in years. */
    public Integer minAgeDays;
    /** Upper age bound in days. */
    public Integer maxAgeDays;

    // -- the parsed eligibility groups -------------------------------------------------------

    /**
     * Eligibility groups, as parsed by {@link EligibilityRule#parse}.
     *
     * <p>When present these are <b>authoritative</b>: a member must fall in at least one. An empty
     * list means "no group defined, fall back to the literal gender and age bounds".
     */
    public List<EligibilityRule> rules = Collections.emptyList();

    // -- register behaviour -----------------------------------------------------------------

    /** The register section ({@link FormCategory}), or null for {@link #categoryOrDefault}. */
    public String category;

    /** A form switched off is reported as disabled. */
    public boolean enabled = true;

    /** This form must be done at every visit, so it is *owed* rather than merely available. */
    public boolean requiredPerVisit;
    /** How often it may be done. */
    public Repeat repeat = Repeat.ONCE_PER_VISIT;
    /** Follow-up only: as a module form it is not offered from a visit. */
    public boolean followUpOnly;
    /** Follow-on only: as a module form it is not offered from a visit. */
    public boolean followOnOnly;
    /** Also evaluated for members who are no longer resident. */
    public boolean formerMembers;
    /** Offered at the baseline round. */
    public boolean usedAtBaseline = true;
    /** Selected for this field module. */
    public boolean moduleSelected = true;
    /** Whether the tablet holds a definition for this form at all. */
    public boolean definitionOnTablet = true;

    // -- derived ----------------------------------------------------------------------------

    /** A core form written by its own handler rather than as an observation. */
    public boolean isCoreEvent() {
        // An empty or null handler does not make a core form an event; it is then neither event
        // nor observation.
        return SCOPE_CORE.equalsIgnoreCase(scope) && writeHandler != null && !writeHandler.isEmpty()
                && !OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    /** Observation-carrying core form. */
    public boolean isCoreObservation() {
        return SCOPE_CORE.equalsIgnoreCase(scope) && OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    /** {@link #category}, or the owning tile's section when it was left blank. */
    public String categoryOrDefault() {
        if (category != null && !category.trim().isEmpty()) return category.trim();
        // A tile's category wins only when the form's own category is blank.
        return tile != null ? tile.category : FormCategory.OTHER;
    }

    @Override
    public String toString() {
        // Falls back to the tile's name, and to "null" when both are missing.
        return formId != null ? formId : String.valueOf(tile);
    }

    public String formId;
    public String formName;
    public String owner;

}
