package org.zendazo.hds.explorer.io;

/**
 * Escaping and sanitisation for text carried into exported XML documents.
 *
 * <ul>
 *   <li>characters that are not legal in XML 1.0 (other C0 controls, lone UTF-16
 *       surrogates, U+FFFE and U+FFFF) are dropped</li>
 *   <li>{@code &}, {@code <} and {@code >} are always escaped; the double quote is
 *       escaped in attributes</li>
 *   <li>remaining control characters, C1 controls in element text, and supplementary
 *       characters are written as numeric character references</li>
 * </ul>
 */
public final class ExportText {

    private ExportText() {}

    /** XML 1.0 character data and element content. */
    public static String text(CharSequence value) {
        return escape(value, false);
    }

    /** XML 1.0 attribute values. */
    public static String attribute(CharSequence value) {
        return escape(value, true);
    }

    /** {@code <name>escaped value</name>}, or a self-closing element for null/empty. */
    public static String element(String name, Object value) {
        String text = value == null ? "" : escape(value.toString(), false);
        return text.isEmpty() ? "<" + name + " />" : "<" + name + ">" + text + "</" + name + ">";
    }

    /**
     * As {@link #element} but a value that is blank once sanitised collapses to a
     * self-closing element.
     */
    public static String elementUnlessBlank(String name, Object value) {
        // Cleaning happens before the blank check, so a value made only of illegal characters and
        // spaces collapses to a self-closing element.
        String carried = value == null ? "" : clean(value.toString());
        return carried.trim().isEmpty()
                ? "<" + name + " />"
                : "<" + name + ">" + escape(carried, false) + "</" + name + ">";
    }

    /**
     * The text the exporters <em>carry</em>: every character that is legal in XML 1.0
     * content (Tab, LF, CR, everything from U+0020 up to the surrogate block, the rest
     * of the BMP up to U+FFFD, and well-formed surrogate pairs), with everything else
     * dropped, lone surrogates included. Returns the input unchanged (same instance)
     * when nothing needs dropping.
     */
    public static String clean(String value) {
        if (value == null) return null;
        int length = value.length();
        int i = 0;
        // Advances by the width of each carried character so a valid surrogate pair is stepped
        // over as one unit. The loop stops at the first character that would be dropped.
        for (; i < length; i += carried(value, i)) {
            if (carried(value, i) == 0) break;
        }
        // No character is dropped, so the original string is returned without copying.
        if (i == length) return value; // nothing to drop
        StringBuilder out = new StringBuilder(length);
        out.append(value, 0, i);
        while (i < length) {
            int width = carried(value, i);
            // A dropped character is skipped one char at a time. A lone high surrogate therefore
            // loses only itself, and the next char is examined on its own.
            if (width == 0) { i++; continue; }
            out.append(value, i, i + width);
            i += width;
        }
        return out.toString();
    }

    /** The width of a character {@link #clean} carries, or 0 when it drops that character. */
    private static int carried(CharSequence value, int i) {
        char c = value.charAt(i);
        if (c < 0x20) return (c == 0x09 || c == 0x0A || c == 0x0D) ? 1 : 0; // among C0 controls XML 1.0 allows only Tab, LF and CR
        if (c < 0xD800) return 1;
        if (Character.isHighSurrogate(c))
            return i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1)) ? 2 : 0;
        if (Character.isLowSurrogate(c)) return 0;
        return c <= 0xFFFD ? 1 : 0; // 0xFFFE/0xFFFF are not XML characters: dropped
    }

    /** A character the escaper writes verbatim in the given mode. */
    private static boolean plain(char c, boolean attribute) {
        if (c == '&' || c == '<' || c == '>') return false;
        // In element text only Tab and LF stay raw, so CR becomes &#13;. In attributes Tab, LF and
        // CR all become references so attribute-value normalisation keeps them.
        if (c < 0x20) return !attribute && (c == 0x09 || c == 0x0A);
        if (c == '"') return !attribute;
        // For example, U+0085 becomes &#133; in element text but is written as the raw character
        // in an attribute.
        if (c >= 0x7F && c <= 0x9F) return attribute; // element text writes these as references; attributes keep them raw
        // Surrogates and U+FFFE/U+FFFF are not plain. They fall through to carried(), which drops
        // them or encodes a pair.
        return c < 0xD800 || (c >= 0xE000 && c <= 0xFFFD);
    }

    private static String escape(CharSequence value, boolean attribute) {
        if (value == null) return "";
        int length = value.length();
        int i = 0;
        // Scans the prefix that needs no change. If it covers the whole input, that input is
        // returned as a string.
        for (; i < length && plain(value.charAt(i), attribute); i++) {}
        if (i == length) return value.toString();
        StringBuilder out = new StringBuilder(length + 16).append(value, 0, i);
        while (i < length) {
            char c = value.charAt(i);
            if (plain(c, attribute)) {
                out.append(c);
                i++;
                continue;
            }
            // Only characters that are not plain reach here. Width 0 means drop, 2 means surrogate
            // pair, 1 means escape.
            int width = carried(value, i);
            if (width == 0) {
                i++;
                continue;
            }
            if (width == 2) {
                // The pair is written as a single decimal reference. For example, U+1F600 becomes
                // &#128512;.
                out.append("&#").append(Character.toCodePoint(c, value.charAt(i + 1))).append(';');
                i += 2;
            } else {
                switch (c) {
                    case '&': out.append("&amp;"); break;
                    case '<': out.append("&lt;"); break;
                    case '>': out.append("&gt;"); break;
                    case '"': out.append("&quot;"); break;
                    // For example, CR in element text becomes &#13; and a C1 control becomes
                    // &#133;.
                    default:  out.append("&#").append((int) c).append(';'); break; // remaining controls as numeric references
                }
                i++;
            }
        }
        return out.toString();
    }
}
