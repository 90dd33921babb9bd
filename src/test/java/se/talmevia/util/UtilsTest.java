/*
 * Checks that ids joined with ";" read back unchanged, that joining null gives an empty string,
 * and that empty or malformed strings read back as empty lists.
 */
package se.talmevia.util;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void storedIdListsReadBackOnlyWhenWellFormed() {
        assertEquals(List.of(3, 15, 7), Utils.getIdsFromString(Utils.join(List.of(3, 15, 7), ";")));
        assertEquals("", Utils.join(null, ";"));
        assertTrue(Utils.getIdsFromString("").isEmpty());
        assertTrue(Utils.getIdsFromString("3;;7").isEmpty());
        assertTrue(Utils.getIdsFromString("3;").isEmpty());
    }
}
