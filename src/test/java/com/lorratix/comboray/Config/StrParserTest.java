/*
 * Feeds StrParser a fixed list of lines through an in-memory StrParserInputListener. It checks
 * that section names and integers are read across comments and blank lines, and what the parser
 * returns once input runs out.
 */
package com.lorratix.comboray.Config;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StrParserTest {

    /**
     * Each fetch copies the next string into the parser's buffer and returns its length; after the
     * last string it returns -1.
     */
    private static StrParser parser(final String... lines) {
        StrParser parser = new StrParser();
        parser.setInputListener(new StrParserInputListener() {
            int next = 0;

            @Override
            public int OnFetchLine(char[] buf) {
                if (next == lines.length)
                    return -1;
                String s = lines[next++];
                s.getChars(0, s.length(), buf, 0);
                return s.length();
            }
        });
        return parser;
    }

    @Test
    public void readsSectionsAndNumbersSkippingCommentsAndEmptyLines() {
        // Text after ';' is a comment, so the bracketed name in the header and the 99 are never
        // read, and the spaces inside "[ COLOR-SET ]" are trimmed.
        StrParser p = parser("; header [NOT-A-SECTION]", "", "[ COLOR-SET ]",
                "    200,  7,                  ; 99,", "", "  12 34,", "[PROGRAM-SET]");
        assertEquals("COLOR-SET", p.getTokenSE());
        assertEquals(200, p.getInt());
        assertEquals(7, p.getInt());
        assertEquals(12, p.getInt());
        assertEquals(34, p.getInt());
        assertEquals("PROGRAM-SET", p.getTokenSE());
    }

    @Test
    public void endOfInputGivesEmptyTokenZeroAndEof() {
        // A bracket that is never closed gives an empty token and sets mEof, after which getInt
        // returns 0.
        StrParser p = parser("[A");
        assertEquals("", p.getTokenSE());
        assertTrue(p.mEof);
        assertEquals(0, p.getInt());
    }
}
