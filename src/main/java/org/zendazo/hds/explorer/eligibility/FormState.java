package org.zendazo.hds.explorer.eligibility;

/** The state a form is shown in. */
public enum FormState {

    /** Offered to the interviewer. */
    AVAILABLE,
    /** Offered, and already collected. */
    COLLECTED,
    /** Does not apply to the subject. */
    NOT_APPLICABLE,
    /** No definition on the tablet; the form has to be downloaded first. */
    NOT_ON_TABLET,
    /** Switched off in the definition. */
    DISABLED,
    /** Applies to the subject but is not offered here. */
    NOT_OFFERED;

    /** Both are opened and filed against; {@link #COLLECTED} only adds the visit-aware badge. */
    public boolean isOffered() {
        // Used by owes, so a collected required form is still counted as owed.
        return this == AVAILABLE || this == COLLECTED;
    }
}
