package org.zendazo.hds.explorer.eligibility;

/**
 * What a {@link Subject} knows about its <em>household</em>, as plain data so the rules stay
 * testable.
 */
public final class HouseholdFacts {

    /** The household's type; anything else is a regular household. */
    public enum Kind { REGULAR, INSTITUTIONAL }

    /** The household's code, or null when unknown. */
    public String code;

    /**
     * Anything other than INSTITUTIONAL is a regular household.
     */
    public Kind kind = Kind.REGULAR;

    /** The household was newly registered. */
    public boolean newlyRegistered;

    /** How many of its members are currently resident. */
    public int residentCount;

    /** The respondent exists in the roster, so a household form can be filed against them. */
    public boolean respondentRegistered = true;

    /** The current resident head, or null when no head is on record. */
    public MemberFacts residentHead;

    /** Deaths at this household still awaiting a verbal autopsy. */
    public int pendingVaDeaths;

    /** The location register holds this household. */
    public boolean locationOnTablet = true;

    public boolean isInstitutional() {
        return kind == Kind.INSTITUTIONAL;
    }

}
