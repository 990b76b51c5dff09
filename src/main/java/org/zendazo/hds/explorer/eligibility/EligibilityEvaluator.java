package org.zendazo.hds.explorer.eligibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether a form may be offered, as a pure function of facts.
 *
 * <p>Every method takes plain Java values and returns a plain Java value.
 *
 * <h2>Two-layer evaluation</h2>
 * <ol>
 *   <li><b>Standing</b> – is this member resident, or reachable by this form although no longer
 *       resident (verbal autopsy, or a form that accepts former members)?</li>
 *   <li><b>Form gate</b> – does the member fall in an eligibility group, or inside the form's
 *       literal age range / gender?</li>
 * </ol>
 *
 * After both layers, a form must have its definition on the tablet and must not already be
 * collected for the subject, unless it may be repeated within a visit.
 *
 * Plain Java. No Android. No I/O.
 */
public final class EligibilityEvaluator {

    private EligibilityEvaluator() { }

    // -- standing ---------------------------------------------------------------------------

    /**
     * Whether the member may have {@code form} done on them at all.
     *
     * <p>Verbal autopsy is the exception: it concerns a <em>dead</em> member, so it sits outside the
     * "resident" rule. Everything else reaches a non-resident only if the form accepts former members
     * and the member is a former resident.
     */
    public static Eligibility standing(FormFacts form, MemberFacts member) {
        // Null form or member yields NO_SUBJECT rather than throwing, so callers can evaluate
        // partially built facts.
        if (form == null || member == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);

        // A resident passes standing regardless of any form flags; only non-residents go through
        // the exceptions below.
        if (member.resident) return Eligibility.available();

        // A non-resident may still be offered the forms death has made relevant. Verbal autopsy is
        // the standing case: it is defined by death, not by residence.
        if (form.tile == CoreTile.VERBAL_AUTOPSY || CoreTile.isVerbalAutopsyForm(form.formId)) {
            return Eligibility.available();
        }

        // Both flags are needed: a form accepting former members still refuses a non-resident who
        // never was a resident.
        if (form.formerMembers && member.formerResident) return Eligibility.available();

        return Eligibility.notApplicable(Reason.NOT_RESIDENT);
    }

    /**
     * A verbal autopsy respondent must have reached {@code minRespondentAge} at the visit. A
     * respondent whose age is unknown is not blocked.
     */
    public static Eligibility verbalAutopsyRespondent(MemberFacts respondent, Day visitDate,
                                                      int minRespondentAge) {
        if (respondent == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
        // Age may be null when neither a date of birth nor a stated age is recorded; that case
        // falls through to available.
        Integer age = respondent.ageInYears(visitDate);
        // The bound is inclusive: with minRespondentAge 18, a respondent aged 18 passes and one
        // aged 17 is refused.
        if (age != null && age < minRespondentAge) {
            return Eligibility.notApplicable(Reason.BELOW_MIN_RESPONDENT_AGE, minRespondentAge, Eligibility.UNIT_YEARS);
        }
        return Eligibility.available();
    }

    // -- form gate --------------------------------------------------------------------------

    /**
     * The member passes at least one of the form's rules.
     *
     * <p>When the form has no rules, its literal gender and age range are used instead: in days when
     * {@code minAgeDays}/{@code maxAgeDays} are declared, else {@code minAge}/{@code maxAge} in years.
     * A household-head form additionally requires the member to be the resident head.
     */
    public static Eligibility gate(FormFacts form, MemberFacts member, Day visitDate) {
        if (form == null || member == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);

        // A form flagged only householdForm or regionForm is not gated here; the household-head
        // flag counts because the head is a member.
        if (!form.memberForm && !form.householdHeadForm) {
            return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE);
        }

        // 1. age range / eligibility rules
        if (form.rules != null && !form.rules.isEmpty()) {
            boolean inAnyGroup = false;
            for (EligibilityRule rule : form.rules) {
                if (rule.admits(member, visitDate)) { inAnyGroup = true; break; }
            }
            // The reason carries the whole rule list so the message can show every group the
            // member missed.
            if (!inAnyGroup) return Eligibility.notInAnyGroup(form.rules);

        } else {
            // literal gender
            if (form.gender != null && !FormFacts.GENDER_ALL.equalsIgnoreCase(form.gender)) {
                if (member.gender == null || !form.gender.equalsIgnoreCase(member.gender)) {
                    return Eligibility.notApplicable(Reason.WRONG_GENDER);
                }
            }

            // literal age range: day precision if declared, else years
            if (form.minAgeDays != null || form.maxAgeDays != null) {
                Long days = member.ageInDays(visitDate);
                // No date of birth means no day age, so the member is let through rather than
                // judged on a stated age in years.
                if (days != null) {
                    if (form.minAgeDays != null && days < form.minAgeDays) {
                        return Eligibility.notApplicable(Reason.BELOW_MIN_AGE, form.minAgeDays, Eligibility.UNIT_DAYS);
                    }
                    if (form.maxAgeDays != null && days > form.maxAgeDays) {
                        return Eligibility.notApplicable(Reason.ABOVE_MAX_AGE, form.maxAgeDays, Eligibility.UNIT_DAYS);
                    }
                }
            } else {
                Integer years = member.ageInYears(visitDate);
                if (years != null) {
                    // Year bounds are inclusive and default to 0 and 120, so a member aged exactly
                    // 120 still passes.
                    if (years < form.minAge) {
                        return Eligibility.notApplicable(Reason.BELOW_MIN_AGE, form.minAge, Eligibility.UNIT_YEARS);
                    }
                    if (years > form.maxAge) {
                        return Eligibility.notApplicable(Reason.ABOVE_MAX_AGE, form.maxAge, Eligibility.UNIT_YEARS);
                    }
                }
            }
        }

        // 2. the subject must be the household's resident head, not just any resident
        if (form.householdHeadForm && (!member.householdHead || !member.resident)) {
            return Eligibility.notApplicable(Reason.NOT_HOUSEHOLD_HEAD);
        }

        return Eligibility.available();
    }

    /**
     * At baseline only forms flagged {@code usedAtBaseline} are offered. From the first follow-up
     * onward the round does not restrict anything.
     */
    public static Eligibility round(FormFacts form, Integer roundNumber) {
        if (form == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
        // A null round number is passed straight to isBaseline; whether that counts as baseline is
        // decided there.
        if (!form.usedAtBaseline && VisitContext.isBaseline(roundNumber)) {
            return Eligibility.notOffered(Reason.NOT_USED_AT_BASELINE);
        }
        return Eligibility.available();
    }

    // -- the driver -------------------------------------------------------------------------

    /**
     * One form against one subject.
     *
     * <p>A disabled form and a form not used in this round stop first. A form with a core tile is
     * decided by {@link CoreTileRules}; a core form without a tile is not offered from a visit;
     * everything else is evaluated as a module form.
     */
    public static Eligibility evaluate(FormFacts form, Subject subject, VisitContext visit) {
        if (form == null || subject == null || visit == null) {
            // Marked unlisted so a malformed call does not show up in the register.
            return Eligibility.notApplicable(Reason.NO_SUBJECT).unlisted();
        }

        // Disabled wins over every other reason, including the round check.
        if (!form.enabled) return Eligibility.disabled();

        Eligibility whenOffered = round(form, visit.roundNumber);
        if (!whenOffered.isAvailable()) return whenOffered;

        // A tile takes precedence over scope and writeHandler; core-event checks below apply only
        // to untiled forms.
        if (form.tile != null) {
            return CoreTileRules.evaluate(form, subject, visit);
        }

        if (form.isCoreEvent() || form.isCoreObservation()) {
            return Eligibility.notOffered(Reason.NO_VISIT_ENTRY);
        }

        return moduleForm(form, subject, visit);
    }

    /** A form is owed when it is required per visit and offered; a non-resident member owes nothing. */
    public static boolean owes(FormFacts form, Subject subject, Eligibility eligibility) {
        if (form == null || subject == null || eligibility == null) return false;
        // A member subject with no member is treated as non-resident, so it owes nothing.
        if (subject.type == Subject.Type.MEMBER && (subject.member == null || !subject.member.resident)) {
            return false; // only a resident member owes forms
        }
        // COLLECTED still counts as offered, so a required form already done this visit stays owed
        // for the count.
        return form.requiredPerVisit && eligibility.isOffered();
    }

    /** The whole register for a subject, in form order; null forms are skipped. */
    public static List<FormEligibility> evaluateAll(List<FormFacts> forms, Subject subject,
                                                    VisitContext visit) {
        List<FormEligibility> out = new ArrayList<>();
        if (forms == null) return out;
        // Output order matches input order; a null form is dropped, so indices may not line up
        // with the input list.
        for (FormFacts form : forms) {
            if (form == null) continue;
            Eligibility e = evaluate(form, subject, visit);
            out.add(new FormEligibility(form, e, owes(form, subject, e)));
        }
        return out;
    }

    // -- module forms -----------------------------------------------------------------------

    private static Eligibility moduleForm(FormFacts form, Subject subject, VisitContext visit) {
        // the form must be selected for this field module at all
        if (!form.moduleSelected) return Eligibility.notOffered(Reason.MODULE_NOT_SELECTED);
        // Follow-up-only is checked before follow-on-only, so a form with both flags reports
        // FOLLOW_UP_ONLY.
        if (form.followUpOnly) return Eligibility.notOffered(Reason.FOLLOW_UP_ONLY);
        if (form.followOnOnly) return Eligibility.notOffered(Reason.FOLLOW_ON_ONLY);

        switch (subject.type) {
            case MEMBER: {
                if (!form.memberForm && !form.householdHeadForm) {
                    // not a member form: excluded without being listed
                    return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
                }
                if (subject.member == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
                Eligibility standing = standing(form, subject.member);
                // Standing is checked before the gate so a non-resident gets NOT_RESIDENT rather
                // than an age or gender reason.
                if (!standing.isAvailable()) return standing;
                return gatedThenCollected(form, subject.member, subject, visit);
            }
            case HOUSEHOLD: {
                HouseholdFacts h = subject.household;
                // A household-head form checked on a household subject is redirected to the
                // resident head as a member subject.
                if (form.householdHeadForm) {
                    if (h == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
                    if (!h.respondentRegistered) return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
                    if (h.residentHead == null) return Eligibility.notApplicable(Reason.NO_RESIDENT_HEAD);
                    // the resident head must pass the gate, and the form is filed under them
                    return gatedThenCollected(form, h.residentHead, Subject.member(h.residentHead, h), visit);
                }
                if (form.householdForm) {
                    if (h == null || h.code == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
                    if (!h.respondentRegistered) return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
                    // A household form skips the gate: no age or gender applies to a household.
                    return onTabletThenCollected(form, subject, visit);
                }
                return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
            }
            default:
                // Any non-member, non-household type reaches here, which in the shown enum means
                // REGION.
                if (form.regionForm) {
                    // region forms are recognised but not offered from here
                    return Eligibility.notOffered(Reason.SUBJECT_NOT_SUPPORTED);
                }
                return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
        }
    }

    /** A member-keyed form: it must pass the gate, then be on the tablet and not already collected. */
    private static Eligibility gatedThenCollected(FormFacts form, MemberFacts member,
                                                  Subject filedUnder, VisitContext visit) {
        Eligibility gate = gate(form, member, visit.visitDate);
        if (!gate.isAvailable()) return gate;
        return onTabletThenCollected(form, filedUnder, visit);
    }

    /** Definition presence, then the visit-aware collected check. Gate already passed. */
    private static Eligibility onTabletThenCollected(FormFacts form, Subject filedUnder,
                                                     VisitContext visit) {
        if (!form.definitionOnTablet) return Eligibility.notOnTablet();

        // A MANY_PER_VISIT form never reaches the collected check, so it stays available however
        // often it is filled.
        if (form.repeat != FormFacts.Repeat.MANY_PER_VISIT
                && visit.collected(form, filedUnder) != VisitContext.Collected.NOTHING) {
            // Any collected result other than NOTHING blocks the form; the reason names the round
            // only for ONCE_PER_ROUND forms.
            return Eligibility.collected(form.repeat == FormFacts.Repeat.ONCE_PER_ROUND
                    ? Reason.COLLECTED_THIS_ROUND : Reason.COLLECTED_THIS_VISIT);
        }
        return Eligibility.available();
    }
}
