package org.zendazo.hds.forms.repeat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Custom expression functions over repeat-group instances:
 * {@code repeat_any(repeatGroup, questionName, values...)} and
 * {@code repeat_count(repeatGroup, [questionName, values...])}.
 *
 * Multi-select matching: a question answer matches a requested value when the answer
 * list contains it as one of its comma-separated codes — {@code "2,3"} matches both
 * {@code "3"} and {@code "2"}.
 *
 * Codes are compared as trimmed strings; codes that are both plain decimal numbers
 * also match when numerically equal ({@code "1.0"} matches {@code "1"}).
 */
public final class RepeatFunctions {

    /** {@code repeat_any(repeatGroup, question, values...)} name. */
    public static final String ANY = "repeat_any";

    /** {@code repeat_count(repeatGroup, [question, values...])} name. */
    public static final String COUNT = "repeat_count";

    /** Every repeat-function name. */
    public static final List<String> NAMES =
            Collections.unmodifiableList(Arrays.asList(ANY, COUNT));

    /** Supplies the repeat rows visible to the evaluation context. */
    public interface Repeats {
        List<? extends Row> rowsOf(String repeatGroup);
    }

    /** The answer a repeat row reports for a question name. */
    public interface Row {
        String answer(String question);
    }

    private RepeatFunctions() {}

    /** The bare function name of a (possibly parameterized) method expression. */
    public static String nameOf(String methodExpression) {
        if (methodExpression == null) return "";
        int paren = methodExpression.indexOf('(');
        // Everything before the first parenthesis, trimmed. "  repeat_any (g,q)" gives
        // "repeat_any".
        String name = paren < 0 ? methodExpression : methodExpression.substring(0, paren);
        return name.trim();
    }

    /** True when the method expression calls repeat_any/repeat_count. */
    public static boolean answers(String methodExpression) {
        return NAMES.contains(nameOf(methodExpression));
    }

    /**
     * Evaluates a repeat-function call. Returns {@code null} when the call is not one of
     * the repeat functions, so callers can delegate non-repeat calls to other handlers.
     *
     * @param args {@code args[0]} repeat group, {@code args[1]} question (nullable for repeat_count)
     */
    public static String answer(String methodExpression, String[] args, Repeats repeats) {
        String name = nameOf(methodExpression);
        if (!NAMES.contains(name)) return null;
        String group = arg(args, 0);
        // A missing group or a null supplier yields no rows, so repeat_any gives "false" and
        // repeat_count gives "0".
        List<? extends Row> rows = group == null || repeats == null ? null : repeats.rowsOf(group);
        String question = arg(args, 1);
        List<String> values = new ArrayList<>();
        // Values start at the third argument. Blank or null values are skipped, so a call listing
        // only blanks behaves as if no values were listed.
        for (int i = 2; args != null && i < args.length; i++) {
            String value = arg(args, i);
            if (value != null) values.add(value);
        }
        int matched = count(rows, question, values);
        // repeat_any returns "true" or "false"; repeat_count returns the decimal count.
        return ANY.equals(name) ? String.valueOf(matched > 0) : String.valueOf(matched);
    }

    /**
     * Counts the rows matching the semantics above: every row when {@code question} is
     * null, otherwise rows with a non-empty answer, further filtered to the listed
     * {@code values} when any are listed.
     */
    public static int count(List<? extends Row> rows, String question, List<String> values) {
        if (rows == null) return 0;
        int n = 0;
        for (Row row : rows) {
            if (question == null) {
                n++;
                continue;
            }
            String answer = row.answer(question);
            // A blank answer never counts when a question is given, even with no values listed.
            if (answer == null || answer.trim().isEmpty()) continue;
            // Without values, any non-blank answer counts.
            if (values == null || values.isEmpty() || matches(answer, values)) n++;
        }
        return n;
    }

    /** True when any comma-separated code of {@code answer} matches a requested value. */
    public static boolean matches(String answer, List<String> values) {
        // For example, answer "2, 3,," against values ["3"] matches on the trimmed code "3"; empty
        // codes are ignored.
        for (String code : answer.split(",")) {
            String t = code.trim();
            if (t.isEmpty()) continue;
            for (String wanted : values) {
                if (same(t, wanted.trim())) return true;
            }
        }
        return false;
    }

    private static boolean same(String answer, String wanted) {
        if (answer.equals(wanted)) return true;
        BigDecimal answerNumber = number(answer);
        BigDecimal wantedNumber = number(wanted);
        // compareTo ignores scale, so "1.0" equals "1" and "-0" equals "0".
        return answerNumber != null && wantedNumber != null && answerNumber.compareTo(wantedNumber) == 0;
    }

    private static BigDecimal number(String value) {
        // Only plain decimals qualify. "1e3", ".5" and "1." stay strings and match only by exact
        // text.
        if (!value.matches("[+-]?\\d+(\\.\\d+)?")) return null;
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String arg(String[] args, int index) {
        // An index past the end, a null entry or a blank entry all come back as null, which
        // callers treat as absent.
        if (args == null || index >= args.length || args[index] == null) return null;
        String trimmed = args[index].trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

}
