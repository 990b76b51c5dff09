/*
 * Checks that every console HTML helper escapes the values it places in text, attributes and class
 * names.
 */
package org.zendazo.hds.explorer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ConsoleHtmlTest {

    @Test
    void valuesAreEscapedInEveryHelper() {
        // Ampersand, angle brackets, both quotes and the backtick all become character references.
        assertEquals("a&lt;b&gt;&amp;&quot;c&quot;&#39;&#96;", ConsoleHtml.text("a<b>&\"c\"'`"));
        assertEquals("", ConsoleHtml.attribute(null));
        String plain = "plain text";
        // Text needing no escaping comes back as the same instance.
        assertSame(plain, ConsoleHtml.text(plain));
        assertEquals("<a href=\"/x?a=1&amp;b=2\">&lt;go&gt;</a>", ConsoleHtml.link("/x?a=1&b=2", "<go>"));
        assertEquals("<a href=\"/h\" title=\"&quot;t&quot;\">42</a>", ConsoleHtml.link("/h", 42, "\"t\""));
        // A class value loses its quote rather than being escaped, and a null class falls back to
        // muted.
        assertEquals("<span class=\"badge warnx\">a&amp;b</span>", ConsoleHtml.badge("warn\"x", "a&b"));
        assertEquals("<span class=\"badge muted\"></span>", ConsoleHtml.badge(null, null));
        // The class "OK-2" is emptied while "ok" below is kept, and a null title leaves out the
        // attribute.
        assertEquals("<a class=\"badge \" href=\"/m\">M&lt;1</a>", ConsoleHtml.badgeLink("/m", "OK-2", "M<1", null));
        assertEquals("<a class=\"badge ok\" href=\"/m\" title=\"x&#39;y\">M</a>", ConsoleHtml.badgeLink("/m", "ok", "M", "x'y"));
        // Empty input yields no element, but a lone space is still wrapped.
        assertEquals("", ConsoleHtml.code(""));
        assertEquals("<code> </code>", ConsoleHtml.code(" "));
        assertEquals("<code>a&lt;b</code>", ConsoleHtml.code("a<b"));
        assertEquals("<span class=\"tag\">&lt;new&gt;</span>", ConsoleHtml.tag("<new>"));
    }
}
