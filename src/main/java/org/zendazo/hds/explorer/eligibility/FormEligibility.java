package org.zendazo.hds.explorer.eligibility;

/**
 * One form's outcome for one subject - a form plus why.
 */
public final class FormEligibility {

    public final FormFacts form;
    public final Eligibility eligibility;

    /**
     * Computed once at construction by owes, so later changes to the form do not update it.
     */
    private final boolean required;

    FormEligibility(FormFacts form, Eligibility eligibility, boolean required) {
        this.form = form;
        this.eligibility = eligibility;
        this.required = required;
    }

    public FormState state() {
        return eligibility.state;
    }

    public Reason reason() {
        return eligibility.reason;
    }

    public String category() {
        return form.categoryOrDefault();
    }

    /** Owed at this visit: required per visit and offered to this subject. */
    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return form + " " + eligibility;
    }

}
