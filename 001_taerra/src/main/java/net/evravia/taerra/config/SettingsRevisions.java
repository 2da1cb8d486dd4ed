package net.evravia.taerra.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks in which revision and by whom each setting was last changed.
 * Every save compares the submitted values with the last published values,
 * settings whose value differs get a new revision and author.
 */
public final class SettingsRevisions {

    private final @NotNull Map<String, Long> revisions = new HashMap<>();
    private final @NotNull Map<String, Author> authors = new HashMap<>();
    private @NotNull Map<String, Object> published = Map.of();
    private long revision;

    /**
     * Starts tracking from the given state of the config file.
     *
     * @param values The plugin values of the config file
     * @param now The current time
     */
    synchronized void seed(final @NotNull Map<String, Object> values, final long now) {
        // The values are copied, so later changes to the caller's map do not move the baseline.
        // Seeding marks no setting as changed, and the revision never goes back.
        this.published = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.revision = Math.max(this.revision, now);
    }

    /**
     * Marks all settings whose value differs from the last save
     * as changed with the given author.
     *
     * @param values The plugin values of the config file after the save
     * @param who The editing player, `null` for file reloads
     * @param now The current time,
     *            the revision still grows strictly with every tracked change
     * @return The keys whose value differed from the last save
     */
    synchronized @NotNull Set<String> track(
        final @NotNull Map<String, Object> values,
        final @Nullable String who,
        final long now
    ) {
        // The key sets are joined so that removed keys count as changes too. A removed key is
        // compared as null against its old value.
        final @NotNull Set<String> fields = new HashSet<>(this.published.keySet());
        fields.addAll(values.keySet());
        // A key that is present with a null value counts as equal to an absent key.
        fields.removeIf(candidate -> Objects.equals(this.published.get(candidate), values.get(candidate)));
        if (fields.isEmpty()) {
            return Set.of();
        }
        // The revision grows by at least 1 even when the clock stalls or goes back. At revision
        // 1000 with now 1000 it becomes 1001, with now 5000 it becomes 5000.
        this.revision = Math.max(this.revision + 1L, now);
        for (final @NotNull String field : fields) {
            this.revisions.put(field, this.revision);
            this.authors.put(field, new Author(who, now));
        }
        // The baseline is only replaced when something differed.
        this.published = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return Set.copyOf(fields);
    }

    /**
     * @return The revision of the latest save
     */
    synchronized long revision() {
        return this.revision;
    }

    /**
     * Whether the setting changed after the given revision,
     * a setting that was never tracked counts as unchanged.
     *
     * @param field The setting key
     * @param base The revision to compare with
     * @return `true` if the setting changed after the revision
     */
    synchronized boolean changedSince(final @NotNull String field, final long base) {
        // Never-tracked settings read as revision 0, so they count as unchanged for every base of
        // 0 or more.
        return this.revisions.getOrDefault(field, 0L) > base;
    }

    /**
     * @param field The setting key
     * @return The author and time of the latest change,
     * `null` if the setting was never changed
     */
    synchronized @Nullable Author author(final @NotNull String field) {
        return this.authors.get(field);
    }

    /**
     * @return The author and time of the latest change of every changed setting
     */
    synchronized @NotNull Map<String, Author> authors() {
        return Map.copyOf(this.authors);
    }

    /**
     * The author and time of the latest change of a setting.
     *
     * @param name The editing player's name, `null` for file reloads
     * @param at The change time
     */
    public record Author(@Nullable String name, long at) {

    }

}
