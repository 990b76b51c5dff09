/*
 * Checks repeat_count and repeat_any, which fetch a group's rows through a Repeats callback. They
 * count, or test for, rows whose answer to a question is non-blank and matches any given code.
 */
package org.zendazo.hds.forms.repeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RepeatFunctionsTest {

    private static RepeatFunctions.Row row(String symptoms) {
        return question -> "symptoms".equals(question) ? symptoms : null;
    }

    /**
     * Children has four rows: two answered, one blank and one unanswered. Any other group is
     * empty.
     */
    private static final RepeatFunctions.Repeats REPEATS = group -> "children".equals(group)
            ? Arrays.asList(row("2, 3"), row("1.0"), row(" "), row(null))
            : Collections.<RepeatFunctions.Row>emptyList();

    private static String call(String expression, String... args) {
        return RepeatFunctions.answer(expression, args, REPEATS);
    }

    @Test
    void repeatAnyAndRepeatCountOverTheGroupRows() {
        // The name is recognized despite surrounding spaces; other functions are not answered and
        // yield null.
        assertTrue(RepeatFunctions.answers(" repeat_count (children)"));
        assertFalse(RepeatFunctions.answers("concat(a)"));
        assertNull(call("concat", "children"));

        // With no question every row counts, and the group argument is trimmed.
        assertEquals("4", call("repeat_count(children)", " children "));
        assertEquals("2", call("repeat_count", "children", "symptoms"));
        assertEquals("2", call("repeat_count", "children", "symptoms", " ", null));
        // "2, 3" matches 3 and "1.0" matches "+1" by numeric value, giving 2.
        assertEquals("2", call("repeat_count", "children", "symptoms", "3", "+1"));
        assertEquals("true", call("repeat_any", "children", "symptoms", "2"));
        assertEquals("false", call("repeat_any", "children", "symptoms", "4"));
        assertEquals("false", call("repeat_any", "children", "weight"));
        // An unknown or absent group counts 0.
        assertEquals("0", call("repeat_count", "adults"));
        assertEquals("0", call("repeat_count"));
        // A null Repeats makes repeat_any false.
        assertEquals("false", RepeatFunctions.answer("repeat_any", new String[]{"children", "symptoms"}, null));
    }

    @Test
    void codesMatchOneByOneAsTextOrAsNumbers() {
        List<String> three = Collections.singletonList("3");
        // The answer splits on commas and skips empty pieces, and each piece must equal a whole
        // code, so "23" misses 3.
        assertTrue(RepeatFunctions.matches("2, 3,,", three));
        assertFalse(RepeatFunctions.matches("23", three));
        // Numbers compare by value, but exponent form is not read as a number.
        assertTrue(RepeatFunctions.matches("-0", Collections.singletonList("0.00")));
        assertFalse(RepeatFunctions.matches("1e3", Collections.singletonList("1000")));
        // Codes are trimmed, and text compares case-sensitively.
        assertTrue(RepeatFunctions.matches("yes", Collections.singletonList(" yes ")));
        assertFalse(RepeatFunctions.matches("Yes", Collections.singletonList("yes")));
    }
}
