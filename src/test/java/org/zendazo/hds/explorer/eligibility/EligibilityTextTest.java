/*
 * Checks the text side of eligibility against the visit day 2026-12-12. It covers parsing,
 * formatting and validating group rules such as "F 15-49 years", and the wording of reasons and
 * age bounds. It also covers lookups by code, and how MemberFacts derives an age from a date of
 * birth or else from a stated age.
 */
package org.zendazo.hds.explorer.eligibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EligibilityTextTest {

    private static final Day VISIT_DAY = Day.of(2026, 12, 12);

    private static MemberFacts member(String gender, Day born) {
        MemberFacts m = new MemberFacts();
        m.gender = gender;
        m.dateOfBirth = born;
        return m;
    }

    @Test
    void groupTextParsesFormatsAndAdmits() {
        // Gender and unit are read regardless of case. The unreadable "bogus" segment is dropped
        // and the trailing empty segment is ignored, which leaves two groups. format writes them
        // back in one spelling that parses to equal rules.
        List<EligibilityRule> rules = EligibilityRule.parse("f 15-49 Years; bogus; ALL 0-28 DAYS;");
        assertEquals(2, rules.size());
        assertEquals("F 15-49 years; ALL 0-28 days", EligibilityRule.format(rules));
        assertEquals(rules, EligibilityRule.parse(EligibilityRule.format(rules)));
        assertTrue(EligibilityRule.parse("  ").isEmpty());
        assertNull(EligibilityRule.format(EligibilityRule.parse(null)));

        EligibilityRule women = rules.get(0);
        // Born 1990-06-01, she is 36. A null gender is not admitted by an F group. Born 2011-12-13
        // she is 14, but born a day earlier she is 15, and the lower bound includes 15.
        assertTrue(women.admits(member("F", Day.of(1990, 6, 1)), VISIT_DAY));
        assertFalse(women.admits(member("M", Day.of(1990, 6, 1)), VISIT_DAY));
        assertFalse(women.admits(member(null, Day.of(1990, 6, 1)), VISIT_DAY));
        assertFalse(women.admits(member("F", Day.of(2011, 12, 13)), VISIT_DAY));
        assertTrue(women.admits(member("F", Day.of(2011, 12, 12)), VISIT_DAY));
        EligibilityRule newborn = rules.get(1);
        assertTrue(newborn.admits(member("M", Day.of(2026, 11, 14)), VISIT_DAY));
        assertFalse(newborn.admits(member("M", Day.of(2026, 11, 13)), VISIT_DAY));
        // Without a date of birth, day bounds are not applied, so a stated age of 30 still fits
        // 0-28 days. An open upper bound such as "50-" admits any age from 50 up.
        MemberFacts stated = member("M", null);
        stated.statedAgeYears = 30;
        assertTrue(newborn.admits(stated, VISIT_DAY));
        assertTrue(EligibilityRule.parse("M 50- years").get(0).admits(member("M", Day.of(1900, 1, 1)), VISIT_DAY));
    }

    @Test
    void problemOfNamesTheFirstProblem() {
        // problemOf accepts open bounds and empty text. It reports the trailing semicolon that
        // parse tolerates. "ALL - days" is empty, while "M - years" passes.
        assertNull(EligibilityRule.problemOf("M 10-24 years; F 5- days"));
        assertNull(EligibilityRule.problemOf("M - years"));
        assertNull(EligibilityRule.problemOf(""));
        assertEquals(EligibilityRule.PROBLEM_SYNTAX, EligibilityRule.problemOf("F 15 years"));
        assertEquals(EligibilityRule.PROBLEM_SYNTAX, EligibilityRule.problemOf("F 15-49 years;"));
        assertEquals(EligibilityRule.PROBLEM_MIN_ABOVE_MAX, EligibilityRule.problemOf("F 49-15 years"));
        assertEquals(EligibilityRule.PROBLEM_EMPTY, EligibilityRule.problemOf("ALL - days"));
    }

    @Test
    void reasonsAndBoundsAreToldInWords() {
        FormFacts form = new FormFacts();
        form.memberForm = true;
        form.minAgeDays = 14;
        // Born 2026-12-01, she is 11 days old, under 14. The null household is accepted, and 14
        // days reads as 2 weeks.
        Eligibility e = EligibilityEvaluator.evaluate(form,
                Subject.member(member("F", Day.of(2026, 12, 1)), null), new VisitContext(VISIT_DAY));
        assertEquals("not_applicable:below_min_age(14 days)", e.describe());
        assertEquals("2 weeks", AgeBound.of(e.bound, e.boundUnit).toString());
        assertEquals("eligibility.reason.below_min_age", e.reason.messageKey());
        // A null subject, even with a null visit, yields no_subject rather than an exception.
        assertEquals("not_applicable:no_subject [unlisted]", EligibilityEvaluator.evaluate(form, null, null).toString());

        // fromCode matches the lower-case code exactly, not the constant name.
        assertSame(Reason.NOT_RESIDENT, Reason.fromCode("not_resident"));
        assertNull(Reason.fromCode("NOT_RESIDENT"));
        // 730 days is 2 × 365, so it reads as 2 years. 210 is 7 × 30, so it reads as 7 months. A
        // count of 1 takes the singular.
        assertEquals("2 years", AgeBound.of(730, Eligibility.UNIT_DAYS).toString());
        assertEquals("7 months", AgeBound.of(210, Eligibility.UNIT_DAYS).toString());
        assertEquals("1 day", AgeBound.of(1, Eligibility.UNIT_DAYS).toString());
        assertEquals("0 days", AgeBound.of(0, Eligibility.UNIT_DAYS).toString());
        assertEquals("30 years", AgeBound.of(30, "months").toString());
        assertEquals("1 year", AgeBound.of(1, Eligibility.UNIT_YEARS).toString());

        // ofWriteHandler looks up the handler name, not the enum constant name, and gives null for
        // null.
        assertSame(CoreTile.LOCATION_CORRECTION, CoreTile.ofWriteHandler("location"));
        assertNull(CoreTile.ofWriteHandler("LOCATION_CORRECTION"));
        assertNull(CoreTile.ofWriteHandler(null));
        assertTrue(CoreTile.isVerbalAutopsyForm("va_neonate"));
        assertFalse(CoreTile.isVerbalAutopsyForm("VA"));
        // of trims the category and turns a blank one into OTHER.
        assertEquals("household", FormCategory.of(" household "));
        assertEquals(FormCategory.OTHER, FormCategory.of(" "));
    }

    @Test
    void ageComesFromTheDateOfBirthElseTheStatedYears() {
        // The date of birth wins over the stated 40 years: born 2008-12-13 she is 17, born a day
        // earlier 18.
        MemberFacts m = member("F", Day.of(2008, 12, 13));
        m.statedAgeYears = 40;
        assertEquals(Integer.valueOf(17), m.ageInYears(VISIT_DAY));
        m.dateOfBirth = Day.of(2008, 12, 12);
        assertEquals(Integer.valueOf(18), m.ageInYears(VISIT_DAY));
        m.dateOfBirth = Day.of(2026, 11, 14);
        assertEquals(Long.valueOf(28), m.ageInDays(VISIT_DAY));
        // From 2024-02-29 to 2026-12-12 is 365 + 365 + 287 = 1017 days, counted through the leap
        // day.
        m.dateOfBirth = Day.of(2024, 2, 29);
        assertEquals(Long.valueOf(1017), m.ageInDays(VISIT_DAY));
        m.dateOfBirth = null;
        assertEquals(Integer.valueOf(40), m.ageInYears(VISIT_DAY));
        // With no date of birth there is no age in days, even though years fall back to the stated
        // age.
        assertNull(m.ageInDays(VISIT_DAY));
        m.statedAgeYears = null;
        assertNull(m.ageInYears(VISIT_DAY));
    }
}
