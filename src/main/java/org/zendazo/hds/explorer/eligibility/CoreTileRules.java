/*
 * Decides, for one hardcoded tile, one household or member subject and the visit context, which
 * Eligibility to show. evaluate runs shared checks in a fixed order and then dispatches to one
 * private rule per tile. Several rules first answer collected when the context reports anything
 * already collected for the form and subject, then test household or member facts. Age limits go
 * through minimumAge. The SES and verbal autopsy rules hand the form's own gate to
 * EligibilityEvaluator.
 */
package org.zendazo.hds.explorer.eligibility;

/**
 * Eligibility rules for the hardcoded round tiles.
 *
 * <p>{@code Eligibility.reason} on an unoffered action is how the UI tells "greyed with a reason"
 * from "absent".
 */
final class CoreTileRules {

    private CoreTileRules() {}

    /**
     * Region-head support is tested first, so that tile is hidden on either subject type. Verbal
     * autopsy on a household must come before the sheet match, which would otherwise reject this
     * member tile. Passing every shared check guarantees hh is non-null, and m is non-null for a
     * member subject.
     */
    static Eligibility evaluate(FormFacts form, Subject subject, VisitContext context) {
        CoreTile tile = form.tile;
        // A tile applies only when its sheet equals the subject's type, e.g. DEATH, on the MEMBER
        // sheet, gives false for a household subject.
        boolean matchesSubject =
                (tile.sheet == CoreTile.Sheet.HOUSEHOLD && subject.type == Subject.Type.HOUSEHOLD)
                        || (tile.sheet == CoreTile.Sheet.MEMBER && subject.type == Subject.Type.MEMBER);

        if (tile == CoreTile.CHANGE_REGION_HEAD && !context.regionHeadSupported) {
            return Eligibility.notOffered(Reason.REGION_HEAD_NOT_SUPPORTED);
        }
        // Verbal autopsy is also evaluated on a household, although it is a member tile.
        if (tile == CoreTile.VERBAL_AUTOPSY && subject.type == Subject.Type.HOUSEHOLD) {
            return verbalAutopsyForHousehold(form, subject.household);
        }
        if (!matchesSubject) {
            // The mismatch answer is unlisted, so a tile of the other sheet leaves no menu row on
            // this subject's screen.
            return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
        }
        HouseholdFacts hh = subject.household;
        MemberFacts m = subject.member;
        // Household facts are required for both subject types, member facts only for a member
        // subject. The rules below dereference both without further null checks.
        if (hh == null || (subject.type == Subject.Type.MEMBER && m == null)) {
            return Eligibility.notApplicable(Reason.NO_SUBJECT);
        }
        if (subject.type == Subject.Type.MEMBER && !m.resident) {
            // A non-resident member is offered no action.
            return Eligibility.notApplicable(Reason.NOT_RESIDENT).unlisted();
        }

        // Tiles returned available directly have no rule beyond the shared checks. default answers
        // not-offered, with no menu row, for any constant without a case here.
        switch (tile) {
            case MEMBER_ENUMERATION:
            case EXTERNAL_INMIGRATION:
            case INMIGRATION:
                return Eligibility.available();
            case CHANGE_HEAD:
                return changeHead(form, subject, hh, context);
            case CHANGE_PROXY_HEAD:
                return changeProxyHead(form, subject, hh, context);
            case HOUSEHOLD_RELOCATION:
                return householdRelocation(form, subject, hh, context);
            case HOUSEHOLD_CORRECTION:
                return householdCorrection(form, subject, hh, context);
            case LOCATION_CORRECTION:
                return locationCorrection(form, subject, hh, context);
            case INCOMPLETE_VISIT:
                // INCOMPLETE_VISIT is on the MEMBER sheet, so m was checked non-null before this
                // call.
                return incompleteVisit(form, subject, hh, m, context);
            case OUTMIGRATION:
            case DEATH:
                return Eligibility.available();
            case MARITAL_RELATIONSHIP:
                return minimumAge(m, context, context.minimumSpouseAge, Reason.BELOW_MIN_SPOUSE_AGE);
            case PREGNANCY_REGISTRATION:
                return pregnancyRegistration(m, context);
            case PREGNANCY_VISIT:
                return pregnancyVisit(m, context);
            case PREGNANCY_OUTCOME:
                // PREGNANCY_OUTCOME needs only the female and minimum-mother-age checks, not any
                // pregnancy status.
                return mother(m, context);
            case MEMBER_CORRECTION:
                return memberCorrection(form, subject, m, context);
            case CHANGE_REGION_HEAD:
                return changeRegionHead(hh, m, context);
            case SES:
                return ses(form, subject, hh, context);
            case VERBAL_AUTOPSY:
                return verbalAutopsy(form, subject, hh, m, context);
            case MEMBER_UPDATE:
                return memberUpdate(form, subject, m, context);
            default:
                return Eligibility.notOffered(Reason.NO_VISIT_ENTRY);
        }
    }

    // ---- Household tiles -----------------------------------------------------

    private static Eligibility changeHead(FormFacts form, Subject subject, HouseholdFacts hh,
                                          VisitContext context) {
        // Anything already collected this visit takes priority over every other reason. Exactly
        // one resident is refused; any other count goes on to the institutional check.
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (!hh.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        if (hh.residentCount == 1) {
            return Eligibility.notApplicable(Reason.SINGLE_RESIDENT);
        }
        if (hh.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        return Eligibility.available();
    }

    /**
     * respondentRegistered is the only household fact read, so without collected data the tile is
     * always available.
     */
    private static Eligibility changeProxyHead(FormFacts form, Subject subject, HouseholdFacts hh,
                                               VisitContext context) {
        // Counts as collected only once the respondent is registered.
        return hh.respondentRegistered && context.collected(form, subject) != VisitContext.Collected.NOTHING
                ? Eligibility.collected(Reason.COLLECTED_THIS_VISIT)
                : Eligibility.available();
    }

    private static Eligibility householdRelocation(FormFacts form, Subject subject, HouseholdFacts hh,
                                                   VisitContext context) {
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (!hh.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        // Unlike changeHead, zero residents is refused here and a single resident is allowed.
        if (hh.residentCount == 0) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_HAS_NO_RESIDENTS);
        }
        if (hh.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        return Eligibility.available();
    }

    private static Eligibility householdCorrection(FormFacts form, Subject subject, HouseholdFacts hh,
                                                   VisitContext context) {
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (hh.newlyRegistered) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_NEWLY_REGISTERED);
        }
        return Eligibility.available();
    }

    private static Eligibility ses(FormFacts form, Subject subject, HouseholdFacts hh,
                                   VisitContext context) {
        // The definition check comes before the collected check, so without a definition the
        // answer is notOnTablet whatever collected reports. Collection is reported per round here,
        // not per visit.
        if (!form.definitionOnTablet) {
            return Eligibility.notOnTablet();
        }
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_ROUND);
        }
        if (!hh.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        if (hh.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        // The resident head is required because the gate runs on it, and the gate's answer,
        // available or not, is returned unchanged.
        if (hh.residentHead == null) {
            return Eligibility.notApplicable(Reason.NO_RESIDENT_HEAD);
        }
        // The form's gate is applied to the resident head.
        return EligibilityEvaluator.gate(form, hh.residentHead, context.visitDate);
    }

    private static Eligibility locationCorrection(FormFacts form, Subject subject, HouseholdFacts hh,
                                                  VisitContext context) {
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (!hh.locationOnTablet) {
            return Eligibility.notApplicable(Reason.NO_LOCATION);
        }
        return Eligibility.available();
    }

    private static Eligibility incompleteVisit(FormFacts form, Subject subject, HouseholdFacts hh,
                                               MemberFacts m, VisitContext context) {
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (hh.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        // The member was already visited, so this tile is not offered for them.
        if (m.visitedThisVisit) {
            return Eligibility.notApplicable(Reason.MEMBER_ALREADY_VISITED);
        }
        return Eligibility.available();
    }

    // ---- Member tiles --------------------------------------------------------

    private static Eligibility mother(MemberFacts m, VisitContext context) {
        // Gender is tested before age, so an under-age male reports WRONG_GENDER with no bound.
        if (!m.isFemale()) {
            return Eligibility.notApplicable(Reason.WRONG_GENDER);
        }
        return minimumAge(m, context, context.minimumMotherAge, Reason.BELOW_MIN_MOTHER_AGE);
    }

    /**
     * Starts from mother and returns its refusal unchanged, bound included. The maximum is strict:
     * with maximumPregnancyAge 49, age 49 passes and age 50 gives ABOVE_MAX_PREGNANCY_AGE with
     * bound 49 years. An unknown age passes.
     */
    private static Eligibility pregnancyRegistration(MemberFacts m, VisitContext context) {
        Eligibility mother = mother(m, context);
        if (!mother.isAvailable()) {
            return mother;
        }
        Integer age = m.ageInYears(context.visitDate);
        if (age != null && age > context.maximumPregnancyAge) {
            return Eligibility.notApplicable(Reason.ABOVE_MAX_PREGNANCY_AGE, context.maximumPregnancyAge, Eligibility.UNIT_YEARS);
        }
        if (m.pregnancy == MemberFacts.Pregnancy.PREGNANT) {
            return Eligibility.notApplicable(Reason.ALREADY_PREGNANT);
        }
        return Eligibility.available();
    }

    private static Eligibility pregnancyVisit(MemberFacts m, VisitContext context) {
        Eligibility mother = mother(m, context);
        if (!mother.isAvailable()) {
            return mother;
        }
        // A delivered member whose follow-up is still open keeps getting pregnancy visits; every
        // other status is refused as NOT_PREGNANT.
        if (m.pregnancy == MemberFacts.Pregnancy.PREGNANT
                || m.pregnancy == MemberFacts.Pregnancy.DELIVERED_FOLLOW_UP_OPEN) {
            return Eligibility.available();
        }
        return Eligibility.notApplicable(Reason.NOT_PREGNANT);
    }

    private static Eligibility memberCorrection(FormFacts form, Subject subject, MemberFacts m,
                                                VisitContext context) {
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (m.notUploaded) {
            return Eligibility.notApplicable(Reason.MEMBER_NOT_UPLOADED);
        }
        return Eligibility.available();
    }

    private static Eligibility changeRegionHead(HouseholdFacts hh, MemberFacts m, VisitContext context) {
        // Every refusal from this rule is unlisted; the under-age answer keeps its reason and
        // bound but loses its menu row.
        Eligibility base = minimumAge(m, context, context.minimumHeadAge, Reason.BELOW_MIN_HEAD_AGE);
        if (!base.isAvailable()) {
            return base.unlisted();
        }
        if (hh.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL).unlisted();
        }
        return Eligibility.available();
    }

    private static Eligibility verbalAutopsy(FormFacts form, Subject subject, HouseholdFacts hh,
                                             MemberFacts m, VisitContext context) {
        // Checks run in order: definition, respondent, then gate. With pending deaths and a
        // passing gate the answer is available even when something was collected this visit. E.g.
        // with 1 pending death, a passing gate and collected data, the result is available. With 0
        // pending deaths and collected data, it is COLLECTED_THIS_VISIT.
        if (!form.definitionOnTablet) {
            return Eligibility.notOnTablet();
        }
        Eligibility respondent = EligibilityEvaluator.verbalAutopsyRespondent(m, context.visitDate,
                context.minimumRespondentAge);
        if (!respondent.isAvailable()) {
            return respondent;
        }
        Eligibility gates = EligibilityEvaluator.gate(form, m, context.visitDate);
        if (hh.pendingVaDeaths > 0 && gates.isAvailable()) {
            return Eligibility.available();
        }
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        // Pending deaths here mean the gate refused, so its refusal is returned.
        return hh.pendingVaDeaths > 0 ? gates : Eligibility.notApplicable(Reason.NO_PENDING_DEATH);
    }

    /** Verbal autopsy on a household: offered only while deaths await one. */
    private static Eligibility verbalAutopsyForHousehold(FormFacts form, HouseholdFacts hh) {
        // hh may be null because evaluate calls this before its null check, and a null household
        // counts as having no pending deaths. With pending deaths but no definition the answer is
        // notOnTablet, which stays listed.
        if (hh != null && hh.pendingVaDeaths > 0) {
            if (!form.definitionOnTablet) {
                return Eligibility.notOnTablet();
            }
            return Eligibility.available();
        }
        return Eligibility.notApplicable(Reason.NO_PENDING_DEATH).unlisted();
    }

    private static Eligibility memberUpdate(FormFacts form, Subject subject, MemberFacts m, VisitContext context) {
        // Collection is reported per round here, and a member registered this visit is refused.
        if (context.collected(form, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_ROUND);
        }
        if (m.registeredThisVisit) {
            return Eligibility.notApplicable(Reason.REGISTERED_THIS_VISIT);
        }
        return Eligibility.available();
    }

    // ---- helpers -------------------------------------------------------------

    private static Eligibility minimumAge(MemberFacts m, VisitContext context, int minimum, Reason reason) {
        // An unknown (null) age passes. The minimum is inclusive: with minimum 15, age 14 gives
        // the reason with bound 15 years, and age 15 is available.
        Integer age = m.ageInYears(context.visitDate);
        if (age != null && age < minimum) {
            return Eligibility.notApplicable(reason, minimum, Eligibility.UNIT_YEARS);
        }
        return Eligibility.available();
    }
}
