package org.zendazo.hds.explorer.io;

/**
 * HTML rendering helpers for the Console pages.
 *
 * <p>{@link #text(Object)} and {@link #attribute(Object)} escape the HTML
 * metacharacters ({@code < > & " '}) plus the backtick, and accept {@code null}
 * without throwing. Every helper that renders a value routes it through one of them.
 */
public final class ConsoleHtml {

    private ConsoleHtml() {}

    /** HTML-escapes text content. Null renders as the empty string. */
    public static String text(Object value) {
        return escape(value);
    }

    /** HTML-escapes an attribute value. Null renders as the empty string. */
    public static String attribute(Object value) {
        return escape(value);
    }

    /**
     * {@code <a href="…">…</a>} with escaped href and label. URLs are escaped but
     * not otherwise sanitised.
     */
    public static String link(Object href, Object text) {
        return link(href, text, null);
    }

    /** As {@link #link(Object, Object)}, plus a tooltip. */
    public static String link(Object href, Object text, Object title) {
        // The title attribute is left out entirely when title is null, rather than rendered empty.
        return "<a href=\"" + attribute(href) + "\""
                + (title == null ? "" : " title=\"" + attribute(title) + "\"")
                + ">" + text(text) + "</a>";
    }

    /** A status badge — tone is the CSS class suffix; null tone renders as muted. */
    public static String badge(String tone, Object text) {
        return "<span class=\"badge " + tone(tone) + "\">" + text(text) + "</span>";
    }

    /** A status badge that is itself a link. */
    public static String badgeLink(Object href, String tone, Object text, Object title) {
        return "<a class=\"badge " + tone(tone) + "\" href=\"" + attribute(href) + "\""
                + (title == null ? "" : " title=\"" + attribute(title) + "\"")
                + ">" + text(text) + "</a>";
    }

    /** {@code <code>} element — escaped. Empty/null inputs render as nothing at all. */
    public static String code(Object value) {
        // Only an empty or null value renders nothing; whitespace-only values still render a code
        // element.
        return value == null || value.toString().isEmpty() ? "" : "<code>" + text(value) + "</code>";
    }

    /** A low-emphasis inline tag. */
    public static String tag(Object text) {
        return "<span class=\"tag\">" + text(text) + "</span>";
    }

    private static String tone(String tone) {
        // Letters other than a to z are stripped below. For example, "OK-2" becomes "" and
        // "warn\"x" becomes "warnx".
        if (tone == null) return "muted";
        // Keep only lowercase letters so the tone cannot break out of the class attribute.
        return tone.replaceAll("[^a-z]", "");
    }

    /**
     * Null renders as "". Each of the six characters is replaced by its entity. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escape(Object value) {
        if (value == null) return "";
        String s = value.toString();
        StringBuilder out = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String repl;
            switch (c) {
                case '&':  repl = "&amp;"; break;
                case '<':  repl = "&lt;"; break;
                case '>':  repl = "&gt;"; break;
                case '"':  repl = "&quot;"; break;
                case '\'': repl = "&#39;"; break;
                case '`':  repl = "&#96;"; break;
                default:   repl = null;
            }
            if (repl != null) {
                // The builder is created only at the first character that needs escaping, seeded
                // with the unescaped prefix; plain input allocates nothing.
                if (out == null) out = new StringBuilder(s.length() + 16).append(s, 0, i);
                out.append(repl);
            } else if (out != null) {
                out.append(c);
            }
        }
        // Returns the same instance when nothing was escaped.
        return out == null ? s : out.toString();
    }
}
