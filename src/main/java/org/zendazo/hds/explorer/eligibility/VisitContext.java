package org.zendazo.hds.explorer.eligibility;

/**
 * What a visit contributes to an eligibility decision besides the person and the subject: the visit date, the round
 * number, the age limits and a way to ask what has already been collected.
 */
public final class VisitContext {

    /** The baseline round number; rounds at or below it count as baseline. */
    public static final int BASELINE_ROUND = 0;

    /** Default minimum age of a mother or a spouse. */
    public static final int DEFAULT_MINIMUM_AGE = 12;

    /** Default minimum age of a household head. */
    public static final int DEFAULT_MINIMUM_HEAD_AGE = 18;

    /** Default maximum age for a pregnancy. */
    public static final int DEFAULT_MAXIMUM_PREGNANCY_AGE = 49;

    /** Default minimum age of a respondent. */
    public static final int DEFAULT_MINIMUM_RESPONDENT_AGE = 18;

    /**
     * How far the collection of a form for a subject has gone.
     */
    public enum Collected {
        /** Nothing collected. */
        NOTHING,

        /** Collected as a draft. */
        DRAFT,

        /** Collected and completed. */
        COMPLETED
    }

    /**
     * Answers what has already been collected of a form for a subject.
     */
    public interface CollectedLookup {
        /** What is collected of this form for this subject, {@link Collected#NOTHING} when nothing. */
        Collected of(FormFacts form, Subject subject);
    }

    /** The default lookup: it reports nothing collected. */
    private static final CollectedLookup NOTHING_COLLECTED = (form, subject) -> Collected.NOTHING;

    /** Day of the visit; never null. */
    public final Day visitDate;

    /** The round number of this visit, or null when there is none. */
    public Integer roundNumber;

    /** The minimum age of a mother; defaults to twelve. */
    public int minimumMotherAge = DEFAULT_MINIMUM_AGE;

    /** The maximum age for a pregnancy; defaults to forty-nine. */
    public int maximumPregnancyAge = DEFAULT_MAXIMUM_PREGNANCY_AGE;

    /** The minimum age of a spouse; defaults to twelve. */
    public int minimumSpouseAge = DEFAULT_MINIMUM_AGE;

    /** The minimum age of a household head; defaults to eighteen. */
    public int minimumHeadAge = DEFAULT_MINIMUM_HEAD_AGE;

    /** The minimum age of a respondent; defaults to eighteen. */
    public int minimumRespondentAge = DEFAULT_MINIMUM_RESPONDENT_AGE;

    /** Whether a region head is supported. */
    public boolean regionHeadSupported;

    /** Asks what has already been collected; by default nothing is. */
    public CollectedLookup collected = NOTHING_COLLECTED;

    /**
     * The date is checked here because it is final and every eligibility decision reads it; the
     * numeric limits and the lookup stay public and mutable.
     */
    public VisitContext(Day visitDate) {
        if (visitDate == null) {
            throw new IllegalArgumentException("a visit context needs the visit date");
        }
        this.visitDate = visitDate;
    }

    /** Whether this visit's round is a baseline round. */
    public boolean isBaseline() {
        // A visit without a round number is never baseline.
        return isBaseline(this.roundNumber);
    }

    /** Whether the given round is a baseline round; false when there is no round. */
    public static boolean isBaseline(Integer roundNumber) {
        // Any round at or below zero counts, so a negative round number is baseline too.
        return roundNumber != null && roundNumber <= BASELINE_ROUND;
    }

    /** What is collected of the form for the subject, {@link Collected#NOTHING} when no lookup or no answer. */
    Collected collected(FormFacts form, Subject subject) {
        // The public field may be set to null, and a lookup may return null; both read as nothing
        // collected, so callers never see null.
        Collected found = this.collected == null ? null : this.collected.of(form, subject);
        return found == null ? Collected.NOTHING : found;
    }
}
