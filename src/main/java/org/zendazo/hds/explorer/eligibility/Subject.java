package org.zendazo.hds.explorer.eligibility;

/**
 * The thing a form is done <em>on</em> - what it is about.
 *
 * <p>The subject determines how a form is filed and thus whether it has already been done.
 */
public final class Subject {

    public enum Type {
        /** About a single member. */
        MEMBER,
        /** About a household. */
        HOUSEHOLD,
        /** About a region. */
        REGION
    }

    public final Type type;

    /** The member, when {@link #type} is {@link Type#MEMBER}. */
    public final MemberFacts member;

    /**
     * The household, when {@link #type} is {@link Type#HOUSEHOLD}. May also be supplied for a
     * {@code MEMBER} subject.
     */
    public final HouseholdFacts household;

    private Subject(Type type, MemberFacts member, HouseholdFacts household) {
        this.type = type;
        this.member = member;
        this.household = household;
    }

    /**
     * The household is kept so a member subject can still reach household facts when needed.
     */
    public static Subject member(MemberFacts member, HouseholdFacts household) {
        return new Subject(Type.MEMBER, member, household);
    }

    public static Subject household(HouseholdFacts household) {
        return new Subject(Type.HOUSEHOLD, null, household);
    }

    public static Subject region() {
        return new Subject(Type.REGION, null, null);
    }

    /**
     * The code a record is keyed by: a member keys by its own code, a household by its own; a region
     * has none.
     */
    public String code() {
        // A member subject with a null member has no code, so it cannot be matched to a record.
        if (type == Type.MEMBER) {
            return member == null ? null : member.code;
        } else if (type == Type.HOUSEHOLD) {
            return household == null ? null : household.code;
        }
        return null;
    }

}
