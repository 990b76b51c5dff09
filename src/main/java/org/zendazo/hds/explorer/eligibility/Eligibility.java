package org.zendazo.hds.explorer.eligibility;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The single answer to "should this action be offered on this subject's screen, and if not, why".
 *
 * <p>{@code listed} tells whether the action is shown at all: an unlisted action has no menu row,
 * a listed but unavailable one is shown with its reason.
 */
public final class Eligibility {

    public static final String UNIT_YEARS = "years";
    public static final String UNIT_DAYS = "days";

    public final FormState state;

    /** Why. {@link Reason#NONE} when the action is offered. */
    public final Reason reason;

    /** Set only with a numeric age reason, otherwise null. */
    public final Integer bound;
    /** One of the UNIT_* constants when {@code bound} is set. */
    public final String boundUnit;

    /** False means: do not show this action at all. */
    public final boolean listed;

    /**
     * The group rules checked when {@code reason} is {@link Reason#NOT_IN_ANY_GROUP}. Empty
     * otherwise.
     */
    public final List<EligibilityRule> rules;

    /**
     * Non-group answers always carry an empty, never null, rule list, so describe can call isEmpty
     * safely.
     */
    private Eligibility(FormState state, Reason reason, Integer bound, String boundUnit, boolean listed) {
        this(state, reason, bound, boundUnit, listed, Collections.<EligibilityRule>emptyList());
    }

    private Eligibility(FormState state, Reason reason, Integer bound, String boundUnit, boolean listed,
                        List<EligibilityRule> rules) {
        this.state = state;
        this.reason = reason;
        this.bound = bound;
        this.boundUnit = boundUnit;
        this.listed = listed;
        this.rules = rules;
    }

    static Eligibility available() {
        return new Eligibility(FormState.AVAILABLE, Reason.NONE, null, null, true);
    }

    static Eligibility collected(Reason reason) {
        return new Eligibility(FormState.COLLECTED, reason, null, null, true);
    }

    static Eligibility notApplicable(Reason reason) {
        return new Eligibility(FormState.NOT_APPLICABLE, reason, null, null, true);
    }

    /**
     * Used for age limits; the bound is the limit, not the member's age.
     */
    static Eligibility notApplicable(Reason reason, int bound, String boundUnit) {
        return new Eligibility(FormState.NOT_APPLICABLE, reason, bound, boundUnit, true);
    }

    static Eligibility notInAnyGroup(List<EligibilityRule> rules) {
        return new Eligibility(FormState.NOT_APPLICABLE, Reason.NOT_IN_ANY_GROUP, null, null, true, rules);
    }

    static Eligibility notOnTablet() {
        return new Eligibility(FormState.NOT_ON_TABLET, Reason.DEFINITION_MISSING, null, null, true);
    }

    /**
     * Disabled forms are never listed.
     */
    static Eligibility disabled() {
        return new Eligibility(FormState.DISABLED, Reason.FORM_DISABLED, null, null, false);
    }

    /** Not offered, and deliberately not listed: no menu row at all. */
    static Eligibility notOffered(Reason reason) {
        return new Eligibility(FormState.NOT_OFFERED, reason, null, null, false);
    }

    /** The same answer, but not listed. */
    Eligibility unlisted() {
        return new Eligibility(state, reason, bound, boundUnit, false, rules);
    }

    public boolean isAvailable() {
        return state == FormState.AVAILABLE;
    }

    public boolean isOffered() {
        return state.isOffered();
    }

    /** Compact text: state and reason code, followed by the rules or the bound when present. */
    public String describe() {
        String text = state.name().toLowerCase(Locale.ROOT) + ":" + reason.code;
        if (!rules.isEmpty()) {
            return text + "(" + EligibilityRule.format(rules) + ")";
        }
        return bound == null ? text : text + "(" + bound + " " + boundUnit + ")";
    }

    @Override
    public String toString() {
        // Adds the marker only for hidden answers, so listed ones print exactly as describe.
        return describe() + (listed ? "" : " [unlisted]");
    }
}
