/*
 * Checks that DynmapMarkers.unique, sharing one seen map across calls, keeps a new label as given,
 * but numbers a label that clashes case-insensitively with one already handed out.
 */
package net.evravia.taerra.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DynmapMarkersTest {

    @Test
    void repeatedLabelsGetNumberedNamesThatNoOtherLabelHolds() {
        final Map<String, Integer> seen = new HashMap<>();
        assertEquals("Farm", DynmapMarkers.unique("Farm", seen));
        assertEquals("FARM 2", DynmapMarkers.unique("FARM", seen));
        assertEquals("Farm 2 2", DynmapMarkers.unique("Farm 2", seen));
        assertEquals("Well 2", DynmapMarkers.unique("Well 2", seen));
        assertEquals("Well", DynmapMarkers.unique("Well", seen));
        // The name "Well 2" is already held, so the second plain "Well" gets 3, not 2.
        assertEquals("Well 3", DynmapMarkers.unique("Well", seen));
    }
}
