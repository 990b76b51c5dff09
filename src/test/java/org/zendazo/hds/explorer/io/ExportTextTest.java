package org.zendazo.hds.explorer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ExportTextTest {

    @Test
    void elementsCarryEscapedText() {
        assertEquals("<name>Ana &amp; Jo&#13;&lt;b&gt;</name>", ExportText.element("name", "Ana & Jo\r<b>"));
        assertEquals("<name />", ExportText.element("name", null));
        assertEquals("<age>42</age>", ExportText.element("age", 42));
        assertEquals("<note />", ExportText.elementUnlessBlank("note", " \u0001\uFFFF "));
        assertEquals("<note> a\"b </note>", ExportText.elementUnlessBlank("note", " a\"b\u0002 "));
        assertEquals("<note />", ExportText.element("note", "\u0001"));
    }

    @Test
    void illegalCharactersAreDroppedAndTheRestReferenced() {
        assertEquals("ab\tc\n&#13;&#133;", ExportText.text("a\u0000b\uD800\tc\n\r\u0085"));
        assertEquals("x&#128512;y", ExportText.text("x\uD83D\uDE00\uDC00y"));
        assertEquals("&#9;&#10;&#13;&quot;\u0085&amp;", ExportText.attribute("\t\n\r\"\u0085&"));
        assertEquals("it's", ExportText.attribute("it's"));
        assertEquals("", ExportText.text(null));

        String legal = "tab\there \uD83D\uDE00 \uFFFD";
        assertSame(legal, ExportText.clean(legal));
        assertEquals("ab\uD83D\uDE00c", ExportText.clean("a\uFFFEb\uD83D\uD83D\uDE00\uDE00c\u001F"));
        assertNull(ExportText.clean(null));
    }
}
