/*
 * Exercises EligibilityEvaluator on hand-built forms, members and households, comparing the string
 * of each result. That string reads state:reason, with an age bound in parentheses for age reasons
 * and a trailing [unlisted] on some results. Every case counts ages to the same visit day. Each
 * visit carries a collected callback that gives one collection state for any form and subject
 * unless a test replaces it. Several cases pin which check wins when more than one would fail,
 * such as residence before gender, or a collection state before a missing pending death.
 */
package org.zendazo.hds.explorer.eligibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EligibilityEvaluatorTest {

    /**
     * Fixed so that every age below is counted to 2026-12-12.
     */
    private static final Day VISIT_DAY = Day.of(2026, 12, 12);

    /**
     * resident keeps its default; the DEATH tile case shows that such a member passes the
     * residence check.
     */
    private static MemberFacts member(String gender, Day born) {
        MemberFacts m = new MemberFacts();
        m.code = "M1";
        m.gender = gender;
        m.dateOfBirth = born;
        return m;
    }

    private static FormFacts memberForm(String id) {
        FormFacts f = new FormFacts();
        f.formId = id;
        f.memberForm = true;
        return f;
    }

    /**
     * Only the tile is set; memberForm and householdForm keep their defaults.
     */
    private static FormFacts tileForm(CoreTile tile) {
        FormFacts f = new FormFacts();
        f.tile = tile;
        return f;
    }

    /**
     * Three residents, so the change-head tile is not stopped by the single-resident rule until a
     * test lowers the count.
     */
    private static HouseholdFacts household() {
        HouseholdFacts h = new HouseholdFacts();
        h.code = "H1";
        h.residentCount = 3;
        return h;
    }

    /**
     * Round 2 keeps these visits off the baseline, which the register test marks as round 0. The
     * callback ignores its form and subject arguments.
     */
    private static VisitContext visit(VisitContext.Collected collected) {
        VisitContext v = new VisitContext(VISIT_DAY);
        v.roundNumber = 2;
        v.collected = (form, subject) -> collected;
        return v;
    }

    private static String on(FormFacts form, Subject subject, VisitContext visit) {
        return EligibilityEvaluator.evaluate(form, subject, visit).toString();
    }

    private static String onMember(FormFacts form, MemberFacts m) {
        return on(form, Subject.member(m, household()), visit(VisitContext.Collected.NOTHING));
    }

    @Test
    void moduleFormOnMemberIsOfferedWhenGenderAndAgeFit() {
        // Born 2000-01-01, the member is 26 on the visit day, inside 15 to 49. A male of the same
        // age fails on gender alone.
        FormFacts form = memberForm("women");
        form.gender = MemberFacts.FEMALE;
        form.minAge = 15;
        form.maxAge = 49;
        Eligibility e = EligibilityEvaluator.evaluate(form,
                Subject.member(member("F", Day.of(2000, 1, 1)), household()), visit(VisitContext.Collected.NOTHING));
        assertTrue(e.isAvailable());
        assertEquals("available:none", e.toString());
        assertEquals("not_applicable:wrong_gender", onMember(form, member("M", Day.of(2000, 1, 1))));
    }

    @Test
    void standingIsCheckedBeforeTheGate() {
        // A male non-resident who is a former resident stops on not_resident before his gender is
        // looked at. Once the form accepts former members, he reaches the gender check and fails
        // there.
        FormFacts form = memberForm("women");
        form.gender = MemberFacts.FEMALE;
        MemberFacts away = member("M", Day.of(2000, 1, 1));
        away.resident = false;
        away.formerResident = true;
        assertEquals("not_applicable:not_resident", onMember(form, away));
        form.formerMembers = true;
        assertEquals("not_applicable:wrong_gender", onMember(form, away));

        // This non-resident is not marked as a former resident. The form with id va_adult is still
        // offered to her, while the one with id follow is not; only the id differs between the two
        // forms.
        MemberFacts dead = member("F", Day.of(1950, 1, 1));
        dead.resident = false;
        assertEquals("available:none", onMember(memberForm("va_adult"), dead));
        assertEquals("not_applicable:not_resident", onMember(memberForm("follow"), dead));
    }

    @Test
    void literalAgeInYearsCountsOnlyBirthdaysReached() {
        // Born 2008-12-13, she reaches 18 the day after the visit, so she is 17 and below the
        // minimum. Born one day earlier, she is exactly 18 and admitted. Born 1960-01-01, she is
        // 66, above 60.
        FormFacts form = memberForm("adults");
        form.minAge = 18;
        assertEquals("not_applicable:below_min_age(18 years)", onMember(form, member("F", Day.of(2008, 12, 13))));
        assertEquals("available:none", onMember(form, member("F", Day.of(2008, 12, 12))));
        form.maxAge = 60;
        assertEquals("not_applicable:above_max_age(60 years)", onMember(form, member("F", Day.of(1960, 1, 1))));
        // With neither a date of birth nor a stated age, the age bounds are not applied. A stated
        // age of 12 is enough for them to apply.
        MemberFacts unknown = member("F", null);
        assertEquals("available:none", onMember(form, unknown));
        unknown.statedAgeYears = 12;
        assertEquals("not_applicable:below_min_age(18 years)", onMember(form, unknown));
    }

    @Test
    void literalAgeInDaysNeedsADateOfBirth() {
        // From 2026-11-14 to 2026-12-12 is 16 days of November plus 12, which makes 28, the upper
        // bound. One day earlier gives 29. A birth the day after the visit gives -1, below 0.
        FormFacts form = memberForm("newborn");
        form.minAgeDays = 0;
        form.maxAgeDays = 28;
        assertEquals("available:none", onMember(form, member("M", Day.of(2026, 11, 14))));
        assertEquals("not_applicable:above_max_age(28 days)", onMember(form, member("M", Day.of(2026, 11, 13))));
        assertEquals("not_applicable:below_min_age(0 days)", onMember(form, member("M", Day.of(2026, 12, 13))));
        // A stated age in years does not stand in for day bounds; with no date of birth, the 0-28
        // day limits are skipped.
        MemberFacts stated = member("M", null);
        stated.statedAgeYears = 40;
        assertEquals("available:none", onMember(form, stated));
    }

    @Test
    void groupsOverrideTheLiteralCriteria() {
        // The groups replace both form.gender MALE and the literal ages. A girl born 2015 is 11,
        // inside F 5-14. At 26 she is in neither group. With no date of birth she is admitted.
        FormFacts form = memberForm("youth");
        form.gender = MemberFacts.MALE;
        form.rules = EligibilityRule.parse("M 10-24 years; F 5-14 years");
        assertEquals("available:none", onMember(form, member("F", Day.of(2015, 1, 1))));
        assertEquals("not_applicable:not_in_any_group(M 10-24 years; F 5-14 years)",
                onMember(form, member("F", Day.of(2000, 1, 1))));
        assertEquals("available:none", onMember(form, member("F", null)));
    }

    @Test
    void collectedFollowsTheRepeatOfTheForm() {
        // With no repeat set, even a draft counts as collected this visit. ONCE_PER_ROUND reports
        // a completed form as collected this round. MANY_PER_VISIT leaves the form available
        // however often it was completed.
        FormFacts form = memberForm("diary");
        Subject subject = Subject.member(member("F", Day.of(2000, 1, 1)), household());
        assertEquals("collected:collected_this_visit", on(form, subject, visit(VisitContext.Collected.DRAFT)));
        form.repeat = FormFacts.Repeat.ONCE_PER_ROUND;
        assertEquals("collected:collected_this_round", on(form, subject, visit(VisitContext.Collected.COMPLETED)));
        form.repeat = FormFacts.Repeat.MANY_PER_VISIT;
        assertEquals("available:none", on(form, subject, visit(VisitContext.Collected.COMPLETED)));
        // A form whose definition is not on the tablet is reported as not_on_tablet.
        form.definitionOnTablet = false;
        assertEquals("not_on_tablet:definition_missing", on(form, subject, visit(VisitContext.Collected.NOTHING)));
    }

    @Test
    void moduleSettingsHideTheForm() {
        // With both only-flags set, follow_up_only is the reason given. Clearing moduleSelected
        // then outranks it.
        FormFacts form = memberForm("later");
        form.followUpOnly = true;
        form.followOnOnly = true;
        assertEquals("not_offered:follow_up_only [unlisted]", onMember(form, member("F", null)));
        form.moduleSelected = false;
        assertEquals("not_offered:module_not_selected [unlisted]", onMember(form, member("F", null)));
        // A core-scope form with no tile has no visit entry, so it is not offered.
        FormFacts core = memberForm("core");
        core.scope = FormFacts.SCOPE_CORE;
        assertEquals("not_offered:no_visit_entry [unlisted]", onMember(core, member("F", null)));
        // A form meant only for households is not applicable to a member and is marked unlisted.
        FormFacts householdOnly = new FormFacts();
        householdOnly.householdForm = true;
        assertEquals("not_applicable:wrong_subject_type [unlisted]", onMember(householdOnly, member("F", null)));
    }

    @Test
    void householdFormsAreFiledUnderTheHouseholdOrItsResidentHead() {
        // A household form fits a household subject. It becomes not applicable once the respondent
        // is not registered.
        FormFacts form = new FormFacts();
        form.householdForm = true;
        HouseholdFacts h = household();
        assertEquals("available:none", on(form, Subject.household(h), visit(VisitContext.Collected.NOTHING)));
        h.respondentRegistered = false;
        assertEquals("not_applicable:respondent_not_registered",
                on(form, Subject.household(h), visit(VisitContext.Collected.NOTHING)));

        // The head form fails in turn: there is no resident head; then the head is set but not
        // flagged as head; then a head born 2010 is 16, under the form's minAge of 18.
        FormFacts headForm = new FormFacts();
        headForm.householdHeadForm = true;
        headForm.minAge = 18;
        HouseholdFacts home = household();
        assertEquals("not_applicable:no_resident_head",
                on(headForm, Subject.household(home), visit(VisitContext.Collected.NOTHING)));
        MemberFacts head = member("M", Day.of(1980, 1, 1));
        home.residentHead = head;
        assertEquals("not_applicable:not_household_head",
                on(headForm, Subject.household(home), visit(VisitContext.Collected.NOTHING)));
        head.householdHead = true;
        head.dateOfBirth = Day.of(2010, 1, 1);
        assertEquals("not_applicable:below_min_age(18 years)",
                on(headForm, Subject.household(home), visit(VisitContext.Collected.NOTHING)));
        head.dateOfBirth = Day.of(1980, 1, 1);
        // This callback answers COMPLETED only when asked about the head as a member subject. The
        // result is collected, so collection for a head form is looked up under the head, not the
        // household.
        VisitContext v = visit(VisitContext.Collected.NOTHING);
        v.collected = (f, s) -> s.type == Subject.Type.MEMBER && s.member == head
                ? VisitContext.Collected.COMPLETED : VisitContext.Collected.NOTHING;
        assertEquals("collected:collected_this_visit", on(headForm, Subject.household(home), v));
    }

    @Test
    void householdTiles() {
        HouseholdFacts h = household();
        // With one resident, change head is not applicable, but a draft that was already collected
        // is reported first. Household relocation is not stopped by a single resident.
        h.residentCount = 1;
        FormFacts changeHead = tileForm(CoreTile.CHANGE_HEAD);
        assertEquals("not_applicable:single_resident", on(changeHead, Subject.household(h), visit(VisitContext.Collected.NOTHING)));
        assertEquals("collected:collected_this_visit", on(changeHead, Subject.household(h), visit(VisitContext.Collected.DRAFT)));
        assertEquals("available:none", on(tileForm(CoreTile.HOUSEHOLD_RELOCATION), Subject.household(h),
                visit(VisitContext.Collected.NOTHING)));
        // An institutional household stops change head on its own reason even with four residents.
        // On a member subject, the tile is the wrong subject type and unlisted.
        h.kind = HouseholdFacts.Kind.INSTITUTIONAL;
        h.residentCount = 4;
        assertEquals("not_applicable:household_institutional", on(changeHead, Subject.household(h),
                visit(VisitContext.Collected.NOTHING)));
        assertEquals("not_applicable:wrong_subject_type [unlisted]", on(changeHead,
                Subject.member(member("F", null), h), visit(VisitContext.Collected.NOTHING)));
    }

    @Test
    void memberTilesStopANonResident() {
        // A non-resident is stopped for the death tile and unlisted. The default member is offered
        // it.
        MemberFacts away = member("F", Day.of(1990, 1, 1));
        away.resident = false;
        assertEquals("not_applicable:not_resident [unlisted]", onMember(tileForm(CoreTile.DEATH), away));
        assertEquals("available:none", onMember(tileForm(CoreTile.DEATH), member("F", null)));
    }

    @Test
    void pregnancyRegistrationChecksGenderThenAgeThenPregnancy() {
        // Checks run gender, then age, then pregnancy. The lower-case "f" passes the gender check
        // and fails only on age: at 6 she is under 12. Born 1970 she is 56, over 49. A 26-year-old
        // who is already pregnant fails the registration tile but is offered the pregnancy visit
        // tile.
        FormFacts form = tileForm(CoreTile.PREGNANCY_REGISTRATION);
        assertEquals("not_applicable:wrong_gender", onMember(form, member("M", Day.of(2020, 1, 1))));
        assertEquals("not_applicable:below_min_mother_age(12 years)", onMember(form, member("f", Day.of(2020, 1, 1))));
        assertEquals("not_applicable:above_max_pregnancy_age(49 years)", onMember(form, member("F", Day.of(1970, 1, 1))));
        MemberFacts pregnant = member("F", Day.of(2000, 1, 1));
        pregnant.pregnancy = MemberFacts.Pregnancy.PREGNANT;
        assertEquals("not_applicable:already_pregnant", onMember(form, pregnant));
        assertEquals("available:none", onMember(tileForm(CoreTile.PREGNANCY_VISIT), pregnant));
    }

    @Test
    void verbalAutopsyOnAMember() {
        FormFacts va = tileForm(CoreTile.VERBAL_AUTOPSY);
        HouseholdFacts h = household();
        // Before memberForm is set, a 16-year-old member is turned away as under the respondent
        // age of 18.
        Subject young = Subject.member(member("F", Day.of(2010, 1, 1)), h);
        assertEquals("not_applicable:below_min_respondent_age(18 years)",
                on(va, young, visit(VisitContext.Collected.NOTHING)));
        // With memberForm set, a 46-year-old fails only on having no pending death, unless the
        // form is already completed, which is reported first. With two pending deaths, a completed
        // form stays available.
        va.memberForm = true;
        Subject adult = Subject.member(member("F", Day.of(1980, 1, 1)), h);
        assertEquals("not_applicable:no_pending_death", on(va, adult, visit(VisitContext.Collected.NOTHING)));
        assertEquals("collected:collected_this_visit", on(va, adult, visit(VisitContext.Collected.COMPLETED)));
        h.pendingVaDeaths = 2;
        assertEquals("available:none", on(va, adult, visit(VisitContext.Collected.COMPLETED)));
    }

    @Test
    void verbalAutopsyOnAHouseholdNeedsAPendingDeath() {
        FormFacts va = tileForm(CoreTile.VERBAL_AUTOPSY);
        HouseholdFacts h = household();
        // A household subject with no pending verbal autopsy death is unlisted. A single pending
        // death makes the form available.
        assertEquals("not_applicable:no_pending_death [unlisted]", on(va, Subject.household(h), visit(VisitContext.Collected.NOTHING)));
        h.pendingVaDeaths = 1;
        assertEquals("available:none", on(va, Subject.household(h), visit(VisitContext.Collected.NOTHING)));
    }

    @Test
    void regionHeadTileIsHiddenUnlessSupported() {
        FormFacts form = tileForm(CoreTile.CHANGE_REGION_HEAD);
        // The region head tile is not offered until the visit supports it. Then a 16-year-old
        // member is below the head age of 18, and a 46-year-old is admitted.
        assertEquals("not_offered:region_head_not_supported [unlisted]",
                on(form, Subject.household(household()), visit(VisitContext.Collected.NOTHING)));
        VisitContext v = visit(VisitContext.Collected.NOTHING);
        v.regionHeadSupported = true;
        assertEquals("not_applicable:below_min_head_age(18 years) [unlisted]",
                on(form, Subject.member(member("M", Day.of(2010, 1, 1)), household()), v));
        assertEquals("available:none", on(form, Subject.member(member("M", Day.of(1980, 1, 1)), household()), v));
    }

    @Test
    void wholeRegisterOwesRequiredOfferedFormsInOrder() {
        // evaluateAll drops the null entry and keeps the order of the rest, so the four results
        // are required, disabled, later and death, in that order.
        FormFacts required = memberForm("required");
        required.requiredPerVisit = true;
        required.category = " CHILD_HEALTH ";
        FormFacts disabled = memberForm("disabled");
        disabled.enabled = false;
        FormFacts later = memberForm("later");
        later.usedAtBaseline = false;
        FormFacts death = tileForm(CoreTile.DEATH);
        List<FormFacts> forms = Arrays.asList(required, null, disabled, later, death);
        Subject subject = Subject.member(member("F", Day.of(2000, 1, 1)), household());

        VisitContext baseline = visit(VisitContext.Collected.DRAFT);
        // Round 0 makes this visit the baseline, and the draft makes every form count as
        // collected.
        baseline.roundNumber = 0;
        List<FormEligibility> register = EligibilityEvaluator.evaluateAll(forms, subject, baseline);
        assertEquals(4, register.size());
        assertEquals("required collected:collected_this_visit", register.get(0).toString());
        assertTrue(register.get(0).isRequired());
        // The category comes back with its surrounding spaces trimmed. A form with no category
        // falls under OTHER, and the death tile falls under DEATH.
        assertEquals("CHILD_HEALTH", register.get(0).category());
        assertEquals(FormState.DISABLED, register.get(1).state());
        assertFalse(register.get(1).eligibility.listed);
        // later is not used at baseline, so it carries its own reason.
        assertEquals(Reason.NOT_USED_AT_BASELINE, register.get(2).reason());
        assertEquals(FormCategory.DEATH, register.get(3).category());
        assertEquals(FormCategory.OTHER, register.get(1).category());

        VisitContext followUp = visit(VisitContext.Collected.NOTHING);
        // In round 2 the same later form is available.
        assertEquals(FormState.AVAILABLE, EligibilityEvaluator.evaluateAll(forms, subject, followUp).get(2).state());

        // Once the member is a former resident and required accepts former members, the form is
        // still offered but no longer counts as required.
        subject.member.resident = false;
        required.formerMembers = true;
        subject.member.formerResident = true;
        FormEligibility former = EligibilityEvaluator.evaluateAll(forms, subject, followUp).get(0);
        assertTrue(former.eligibility.isOffered());
        assertFalse(former.isRequired());
    }
}
