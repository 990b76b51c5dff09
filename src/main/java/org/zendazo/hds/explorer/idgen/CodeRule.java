package org.zendazo.hds.explorer.idgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One identifier building rule. Immutable.
 */
public final class CodeRule {

    /** Which kind of identity this rule codes. */
    public final CodeKind kind;

    /** Literal characters placed before any part. */
    public final String prefix;

    /** Parts in order, each drawing characters from a source. */
    public final List<CodePart> parts;

    /** Width of the number at the end of the code; 0 for kinds without one. */
    public final int digits;

    /** First number handed out. */
    public final int start;

    /** Length of the generated identity. */
    public final int length;

    /** Whether a check digit is appended. */
    public final boolean checkDigit;

    public CodeRule(CodeKind kind, String prefix, List<CodePart> parts, int digits, int start, int length,
                    boolean checkDigit) {
        this.kind = kind;
        this.prefix = prefix == null ? "" : prefix;
        // The parts are copied into an unmodifiable list, so later changes to the caller's list do
        // not reach the rule.
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        this.digits = digits;
        this.start = start;
        this.length = length;
        this.checkDigit = checkDigit;
    }

    /** Quick construction for code, length is computed. */
    public static CodeRule of(CodeKind kind, String prefix, int digits, int start, CodePart... parts) {
        List<CodePart> list = new ArrayList<>();
        Collections.addAll(list, parts);
        // It is built with length 0 first, because the length can only be computed from a rule
        // that exists.
        CodeRule rule = new CodeRule(kind, prefix, list, digits, start, 0, false);
        return rule.withLength(rule.computedLength());
    }

    public CodeRule withLength(int newLength) {
        return new CodeRule(kind, prefix, parts, digits, start, newLength, checkDigit);
    }

    public CodeRule withDigits(int newDigits) {
        // Only the number width changes in the length: a rule of length 10 with 4 digits becomes
        // length 12 when given 6 digits.
        return new CodeRule(kind, prefix, parts, newDigits, start, length - digits + newDigits, checkDigit);
    }

    /** Every part plus the full number width and the check digit: what the code will be once the suffix is counted. */
    public int computedLength() {
        return baseLength() + digits + (checkDigit ? 1 : 0);
    }

    /** Everything except the number. */
    public int baseLength() {
        int total = prefix.length();
        for (CodePart part : parts) {
            total += part.length;
        }
        return total;
    }

    /** The largest number the rule can produce with its width of digits. */
    public long maxNumber() {
        // For 4 digits this gives 9999; with 0 digits it gives 0. It is computed in a long, so up
        // to 18 digits fit.
        long max = 1;
        for (int i = 0; i < digits; i++) {
            max *= 10;
        }
        return max - 1;
    }

    /** The first part with this source, or null when the kind does not use it. */
    public CodePart part(CodeSource source) {
        for (CodePart part : parts) {
            if (part.source == source) {
                return part;
            }
        }
        return null;
    }

    public boolean has(CodeSource source) {
        return part(source) != null;
    }

    /**
     * Position of a source's characters inside the code: the prefix and the lengths of the parts before it.
     * -1 for sources the rule does not have.
     */
    public int offsetOf(CodeSource source) {
        // For prefix "L" with parts region:3 and location:5, the location starts at 4.
        int offset = prefix.length();
        for (CodePart part : parts) {
            if (part.source == source) {
                return offset;
            }
            offset += part.length;
        }
        return -1;
    }

    /**
     * Reads a rule written as {@code prefix=L;parts=region:3,location:5;digits=4;start=0;length=10;check=off}.
     * The length is computed when it is not given.
     */
    public static CodeRule parse(CodeKind kind, String text) {
        String prefix = "";
        List<CodePart> parts = new ArrayList<>();
        int digits = 0;
        // Without a start setting, numbering begins at 1, not 0.
        int start = 1;
        Integer length = null;
        boolean check = false;
        for (String field : text.trim().split(";")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            int eq = field.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("'" + field + "' is not name=value");
            }
            String name = field.substring(0, eq).trim();
            String value = field.substring(eq + 1).trim();
            switch (name) {
                case "prefix": prefix = value; break;
                case "parts": parts = parseParts(value); break;
                case "digits": digits = number(name, value); break;
                case "start": start = number(name, value); break;
                case "length": length = number(name, value); break;
                // Only the exact value "on" turns the check digit on; anything else means off.
                case "check": check = value.equals("on"); break;
                default: throw new IllegalArgumentException("'" + name + "' is not a setting of an ID rule");
            }
        }
        CodeRule rule = new CodeRule(kind, prefix, parts, digits, start, 0, check);
        // An explicit length wins even when it differs from the sum of the parts and digits.
        return rule.withLength(length == null ? rule.computedLength() : length);
    }

    private static List<CodePart> parseParts(String value) {
        List<CodePart> parts = new ArrayList<>();
        for (String token : value.split(",")) {
            if (token.trim().isEmpty()) {
                continue;
            }
            int colon = token.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("part '" + token + "' is not source:characters");
            }
            String sourceCode = token.substring(0, colon).trim();
            // The literal text is kept untrimmed, so spaces inside a text part survive; other part
            // widths are trimmed before parsing.
            String rest = token.substring(colon + 1);
            CodeSource source = CodeSource.getFrom(sourceCode);
            if (source == null) {
                throw new IllegalArgumentException("'" + sourceCode + "' is not a part of an ID");
            }
            parts.add(source == CodeSource.TEXT ? CodePart.text(rest) : CodePart.of(source, number(sourceCode, rest.trim())));
        }
        return parts;
    }

    private static int number(String name, String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a number, got '" + value + "'");
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("prefix=").append(prefix).append(";parts=");
        for (int i = 0; i < parts.size(); i++) {
            text.append(i > 0 ? "," : "").append(parts.get(i));
        }
        return text.append(";digits=").append(digits)
                .append(";start=").append(start)
                .append(";length=").append(length)
                .append(";check=").append(checkDigit ? "on" : "off")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // The kind is compared separately because the text form does not include it; hashCode
        // ignores the kind, which stays consistent with this.
        return (o instanceof CodeRule) && ((CodeRule) o).kind == kind && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
