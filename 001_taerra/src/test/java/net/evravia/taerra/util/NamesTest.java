package net.evravia.taerra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void namesAreStrippedAndNormalizedBeforeCharactersAndLengthAreChecked() {
        assertEquals("Camp One", Names.of("  Camp One\t"));
        assertEquals("Tom's (#1): a+b, c&d?!", Names.of("Tom's (#1): a+b, c&d?!"));
        assertEquals("Ölmühle-7", Names.of("Ölmühle-7"));
        // A decomposed é becomes one character, which is a letter.
        assertEquals("Caf\u00e9", Names.of("Cafe\u0301"));
        assertEquals("\u00e9".repeat(Names.MAX_LENGTH), Names.of("e\u0301".repeat(Names.MAX_LENGTH)));
        assertEquals("x".repeat(Names.MAX_LENGTH), Names.of("x".repeat(Names.MAX_LENGTH)));

        assertNull(Names.of(null));
        assertNull(Names.of("   "));
        assertNull(Names.of("x".repeat(Names.MAX_LENGTH + 1)));
        assertNull(Names.of("-- ..."), "no letter or digit");
        assertNull(Names.of("a/b"));
        assertNull(Names.of("a\tb"));

        // Descriptions lose control characters but keep line breaks, with at most one blank line.
        assertEquals("a\n\nb c", Names.description("a\r\n\n\n\nb\u0007 c\n"));
        assertNull(Names.description(" \u0000\n "));
        assertEquals(Names.MAX_DESCRIPTION, Names.description("y".repeat(400)).length());
    }
}
