/*
 * Unit tests of Version's ordering and range check, and of Pair's value equality with null
 * members.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
    @Test
    public void versionsOrderByMajorThenMinorThenPatch() {
        // The comparison goes component by component. Minor 3 is less than 4 whatever the patch,
        // and major 2 beats the largest 1.x.y.
        assertTrue(new Version(1, 3, 61).compareTo(new Version(1, 4, 0)) < 0);
        assertTrue(new Version(2, 0, 0).compareTo(new Version(1, 255, 255)) > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void versionComponentAbove255IsRefused() {
        // 255 is the largest accepted component, so 256 is refused.
        new Version(1, 256, 0);
    }

    @Test
    public void pairsAreEqualByValueWithNullsEqualOnlyToNull() {
        // Equal nulls and equal values give equal pairs and equal hash codes.
        assertEquals(new Pair<String, Integer>(null, 1), new Pair<String, Integer>(null, 1));
        assertEquals(new Pair<String, Integer>(null, 1).hashCode(), new Pair<String, Integer>(null, 1).hashCode());
        assertNotEquals(new Pair<String, Integer>(null, 1), new Pair<String, Integer>("a", 1));
        // Inequality is checked in both directions, so neither side's null check may be skipped.
        assertNotEquals(new Pair<String, Integer>("a", 1), new Pair<String, Integer>(null, 1));
    }
}
