package net.evravia.taerra.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SettingsRevisionsTest {

    @Test
    void onlyDifferingValuesGetANewRevisionThatNeverGoesBack() {
        final SettingsRevisions revisions = new SettingsRevisions();
        final Map<String, Object> file = new HashMap<>(Map.of("web.name", "Town", "web.port", 8100));
        revisions.seed(file, 1000L);
        // The baseline is a copy: editing the caller's map afterwards is a change, not the baseline.
        file.put("web.name", "City");
        assertEquals(1000L, revisions.revision());
        assertFalse(revisions.changedSince("web.name", 0L), "seeding changes nothing");
        assertNull(revisions.author("web.name"));

        assertEquals(Set.of(), revisions.track(Map.of("web.name", "Town", "web.port", 8100), "Ann", 2000L));
        assertEquals(1000L, revisions.revision(), "an unchanged save keeps the revision");

        // The clock stalled: the revision still grows by one.
        assertEquals(Set.of("web.name"), revisions.track(file, "Ann", 1000L));
        assertEquals(1001L, revisions.revision());
        assertTrue(revisions.changedSince("web.name", 1000L));
        assertFalse(revisions.changedSince("web.name", 1001L));
        assertFalse(revisions.changedSince("web.port", 1000L));
        assertEquals(new SettingsRevisions.Author("Ann", 1000L), revisions.author("web.name"));

        // A removed key is a change; a key present as null equals an absent one.
        assertEquals(Set.of("web.port"), revisions.track(Map.of("web.name", "City"), null, 5000L));
        assertEquals(5000L, revisions.revision());
        assertEquals(new SettingsRevisions.Author(null, 5000L), revisions.author("web.port"));
        final Map<String, Object> withNull = new HashMap<>(Map.of("web.name", "City"));
        withNull.put("web.port", null);
        assertEquals(Set.of(), revisions.track(withNull, "Bo", 6000L));
        assertEquals(Map.of("web.name", new SettingsRevisions.Author("Ann", 1000L),
                "web.port", new SettingsRevisions.Author(null, 5000L)), revisions.authors());

        // A reload seeded with an older clock does not move the revision back.
        revisions.seed(Map.of("web.name", "Village"), 10L);
        assertEquals(5000L, revisions.revision());
        assertTrue(revisions.changedSince("web.port", 4999L));
    }
}
