package org.zendazo.hds.explorer.eligibility;

/**
 * What the eligibility methodology may ask about a member, and nothing else.
 *
 * Plain Java. Neither Android nor the Core's data classes.
 */
public final class MemberFacts {

    /** Sex of the member */
    public String gender;

    // -- identity, needed only for attribution and help text

    public String code;

    // -- age: a date is the source, and a stated age is only the fallback ---------------------

    /**
     * The date of birth, when one is actually recorded. When it is null, forms decide on
     * {@link #statedAgeYears}.
     */
    public Day dateOfBirth;

    /** Age in years as it was given at registration, used when there is no real date of birth. */
    public Integer statedAgeYears;

    /**
     * Alone this is not enough for a household-head form; the gate also requires the member to be
     * resident.
     */
    public boolean householdHead;

    // -- residency ----------------------------------------------------------------------------

    /** The member is a current resident subject. */
    public boolean resident = true;

    /**
     * A member who has left. Verbal autopsy, and forms that accept former members, still reach
     * such a member.
     */
    public boolean formerResident;

    // -- pregnancy, for member rules --------------------------------------------------------------------------

    public enum Pregnancy {
        /** Not involved with a pregnancy. */
        NONE,
        /** Currently pregnant. */
        PREGNANT,
        /** Delivered and the delivery follow-up is still open. */
        DELIVERED_FOLLOW_UP_OPEN,
        /** Delivered and the delivery follow-up is closed. */
        DELIVERED_FOLLOW_UP_DONE
    }

    public Pregnancy pregnancy = Pregnancy.NONE;


    // -- this visit ---------------------------------------------------------------------------

    /** Already visited during this visit. */
    public boolean visitedThisVisit;

    /** The member's records have not been uploaded yet. */
    public boolean notUploaded;

    /** Registered during this visit. */
    public boolean registeredThisVisit;

    public boolean isFemale() {
        // Case-insensitive, so a gender of "f" is female; a null gender is not.
        return FEMALE.equalsIgnoreCase(gender);
    }

    /**
     * Age in whole years at {@code on}, from the date of birth when recorded and from the stated
     * age only as <em>an estimate</em>.
     *
     * <p>When both exist the date of birth wins. When only an estimate exists it is used as given.
     *
     * @return null only when neither a usable date of birth nor a stated age is known
     */
    public Integer ageInYears(Day on) {
        // A stated age is used when either the birth date or the target day is missing.
        if (dateOfBirth != null && on != null) return dateOfBirth.yearsUntil(on);
        return statedAgeYears;
    }

    /**
     * Age in days at {@code on}.
     *
     * @return null when there is no real date of birth: a stated age cannot be refined to days, and
     * a day-precision rule must not be decided on a rounded guess.
     */
    public Long ageInDays(Day on) {
        if (dateOfBirth == null || on == null) return null;
        // Whole days; used by day-precision rules, which then admit a member with no birth date.
        return dateOfBirth.daysUntil(on);
    }

    public static final String MALE = "M";
    public static final String FEMALE = "F";

}
