/*
 * Checks that CharsetDetectorUtil repairs UTF-8 text read as Latin-1 or CP1252 and returns every
 * other text unchanged.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Covers text damaged under three different charset names, or none, as well as inputs that must
 * come back untouched.
 */
class CharsetDetectorUtilTest {

    /**
     * Recreates the damage: é is two bytes in UTF-8, and Latin-1 decodes them as the two
     * characters Ã and ©.
     */
    private static String misread(String text, Charset as) {
        return new String(text.getBytes(StandardCharsets.UTF_8), as);
    }

    @Test
    void repairsUtf8ReadAsLatin1OrCp1252() {
        assertEquals("Café crème", CharsetDetectorUtil.repairEncoding("CafÃ© crÃ¨me", "WE8ISO8859P1"));
        assertEquals("สวัสดี ครับ", CharsetDetectorUtil.repairEncoding(misread("สวัสดี ครับ", StandardCharsets.ISO_8859_1), "TH8TISASCII"));
        assertEquals("it’s — “ok", CharsetDetectorUtil.repairEncoding(misread("it’s — “ok", Charset.forName("windows-1252")), null));
    }

    @Test
    void leavesCorrectTextUnchanged() {
        assertNull(CharsetDetectorUtil.repairEncoding(null, "AL32UTF8"));
        String ascii = "CREATE TABLE \"HR\".\"EMP\" (\"ID\" NUMBER)";
        // Pure ASCII comes back as the very same instance.
        assertSame(ascii, CharsetDetectorUtil.repairEncoding(ascii, "AL32UTF8"));
        // naïve Ã holds a lone Ã that looks like damage but is correct text and must stay.
        for (String correct : new String[]{"Café", "สวัสดี", "Grüße aus Köln", "naïve Ã"}) {
            assertEquals(correct, CharsetDetectorUtil.repairEncoding(correct, "AL32UTF8"));
        }
        // Repairing text that was already repaired changes nothing.
        String repaired = CharsetDetectorUtil.repairEncoding("CafÃ©", null);
        assertEquals(repaired, CharsetDetectorUtil.repairEncoding(repaired, null));
    }
}
