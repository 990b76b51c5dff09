package org.zendazo.hds.explorer.eligibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One eligibility group: a gender and a pair of bounds in years or days.
 *
 * <h2>Text format</h2>
 *
 * <p>Groups are joined with {@code ;} and each group reads {@code "<SEX> <MIN>-<MAX> <UNIT>"},
 * case-insensitively:
 * <ul>
 *   <li>{@code M|F|ALL} – sex scope; {@code ALL} fits either sex;</li>
 *   <li>a bound is optional and a blank means unbounded;</li>
 *   <li>{@code UNIT} is {@code years} or {@code days}.</li>
 * </ul>
 *
 * Examples: {@code "F 15-49 years"}, {@code "M 10-24 years; F 5-14 years"}, {@code "ALL 0-5 years"},
 * {@code "F 15- years"} (open ended).
 *
 * Plain Java.
 */
public final class EligibilityRule {

    /** The group separator. */
    public static final String SEPARATOR = ";";

    /**
     * Both bounds are optional digit runs, but the dash and unit are required: "F 15 years" does
     * not match.
     */
    private static final Pattern ONE = Pattern.compile(
            "^(M|F|ALL)\\s+(\\d*)\\s*-\\s*(\\d*)\\s+(years|days)$", Pattern.CASE_INSENSITIVE);

    /** M, F, or ALL - ALL fits both sex. */
    public final String gender;
    /** Lower bound, or null for unbounded below. */
    public final Integer min;
    /** Upper bound, or null for unbounded above. */
    public final Integer max;
    /** {@code years} or {@code days} */
    public final String unit;

    public EligibilityRule(String gender, Integer min, Integer max,
                           String unit) {
        // A null gender becomes ALL, and case is normalised so equals and toString are
        // case-stable.
        this.gender = gender == null ? FormFacts.GENDER_ALL : gender.toUpperCase(Locale.ROOT);
        this.min = min;
        this.max = max;
        // unknown / null -> years
        this.unit = "days".equalsIgnoreCase(unit) ? "days" : "years";
    }

    public boolean inDays() {
        return "days".equals(unit);
    }

    public boolean anySex() {
        return FormFacts.GENDER_ALL.equals(gender);
    }

    /**
     * Whether the member falls in this group on {@code visitDate}.
     *
     * <p>A member whose age is unknown is admitted rather than silently dropped. A member with no
     * gender does not pass a sex-specific group.
     */
    public boolean admits(MemberFacts member, Day visitDate) {
        if (member == null) return false;

        if (!anySex()) {
            if (member.gender == null || !gender.equalsIgnoreCase(member.gender)) return false;
        }

        if (inDays()) {
            Long days = member.ageInDays(visitDate);
            // An unknown age is admitted, unlike the literal day check that falls back to stated
            // years.
            if (days == null) return true;
            // Both bounds are inclusive: "ALL 0-28 days" admits a newborn at day 0 and at day 28.
            return (min == null || days >= min) && (max == null || days <= max);
        }
        Integer years = member.ageInYears(visitDate);
        if (years == null) return true;
        return (min == null || years >= min) && (max == null || years <= max);
    }

    @Override
    public String toString() {
        return gender + " " + (min == null ? "" : min) + "-" + (max == null ? "" : max) + " " + unit;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through the text form, so two rules are equal exactly when they format
        // identically.
        return o instanceof EligibilityRule && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    // -- text format helpers ----------------------------------------------------------------

    /** Joins rules into one condition string, or null when there are none. */
    public static String format(List<EligibilityRule> rules) {
        if (rules == null || rules.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (EligibilityRule r : rules) {
            // Joins with "; ", which parse accepts because each segment is trimmed before
            // matching.
            if (sb.length() > 0) sb.append(SEPARATOR).append(' ');
            sb.append(r);
        }
        return sb.toString();
    }

    /**
     * Parses a condition string. Unparseable segments are skipped rather than thrown.
     */
    public static List<EligibilityRule> parse(String condition) {
        List<EligibilityRule> out = new ArrayList<>();
        // Blank input returns the shared immutable empty list, matching FormFacts' default for "no
        // rules".
        if (condition == null || condition.trim().isEmpty()) return Collections.emptyList();

        // The -1 limit keeps trailing empty segments; parse drops them, but problemOf reports them
        // as syntax.
        for (String segment : condition.split(SEPARATOR, -1)) {
            EligibilityRule rule = parseOne(segment);
            if (rule != null) out.add(rule);
        }
        return Collections.unmodifiableList(out);
    }

    /** Problem codes returned by {@link #problemOf}; null = valid. */
    public static final String PROBLEM_SYNTAX = "syntax";
    public static final String PROBLEM_MIN_ABOVE_MAX = "minAboveMax";
    public static final String PROBLEM_EMPTY = "empty";

    /**
     * Validates {@code condition} group by group.
     *
     * @return the first problem found, or null when the whole string is well formed or blank
     */
    public static String problemOf(String condition) {
        if (condition == null || condition.trim().isEmpty()) return null;

        for (String segment : condition.split(SEPARATOR, -1)) {
            EligibilityRule rule = parseOne(segment);
            if (rule == null) return PROBLEM_SYNTAX;
            // A reversed range is reported but parse still accepts it; such a rule admits no age
            // at all.
            if (rule.min != null && rule.max != null && rule.min > rule.max) return PROBLEM_MIN_ABOVE_MAX;
            // Only ALL with no bounds counts as empty; "M - years" is accepted since the sex still
            // restricts.
            if (rule.anySex() && rule.min == null && rule.max == null) return PROBLEM_EMPTY;
        }
        return null;
    }

    private static EligibilityRule parseOne(String segment) {
        Matcher m = ONE.matcher(segment == null ? "" : segment.trim());
        if (!m.matches()) return null;
        try {
            return new EligibilityRule(
                    m.group(1),
                    bound(m.group(2)),
                    bound(m.group(3)),
                    m.group(4).toLowerCase(Locale.ROOT));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Integer bound(String digits) {
        if (digits == null || digits.isEmpty()) return null;
        return Integer.valueOf(digits);
    }
}
