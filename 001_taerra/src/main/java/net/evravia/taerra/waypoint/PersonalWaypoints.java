package net.evravia.taerra.waypoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import net.evravia.taerra.api.marker.Marker;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.api.marker.PlayerMarkerLayer;
import net.evravia.taerra.chat.Messages;
import net.evravia.taerra.permission.TaerraPermission;
import net.evravia.taerra.util.AtomicFiles;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Personal waypoints: one YAML file per player in the given directory, exposed as a per-player
 * layer via {@link net.evravia.taerra.api.marker.MarkerRegistry#playerLayer}. A waypoint is also
 * saved where a player dies.
 */
public final class PersonalWaypoints implements Listener {

  public static final @NotNull String LAYER = "personal";

  /** Most waypoints a player can keep. */
  public static final int MAX = 100;

  /** Prefix of personal marker ids. */
  private static final @NotNull String PREFIX = LAYER + ":";
  /** Message key of the death waypoint's name. */
  private static final @NotNull String DEATH = "taerra.waypoint.death";
  /** Color of death waypoints. */
  private static final @NotNull Color DEATH_COLOR = Color.fromRGB(0xE34A4A);

  private final @NotNull Plugin plugin;
  private final @NotNull File directory;
  private final @NotNull PlayerMarkerLayer layer;

  public PersonalWaypoints(
      @NotNull final Plugin plugin,
      @NotNull final MarkerRegistry registry,
      @NotNull final File directory) {
    this.plugin = plugin;
    this.directory = directory;
    // The layer calls markers, so each lookup re-reads the player's file.
    this.layer = registry.playerLayer(plugin, LAYER, "My waypoints", true, this::markers);
  }

  /** What a saved name becomes as a marker id. */
  public static @NotNull String markerId(@NotNull final String name) {
    // Ids are lower case, so names that differ only in case map to the same id and collide on
    // save.
    return PREFIX + name.toLowerCase(Locale.ROOT);
  }

  /** The player's markers that are not hidden. */
  public @NotNull List<Marker> markers(final @NotNull UUID player) {
    return all(player).stream().filter(saved -> !saved.hidden()).map(Saved::marker).toList();
  }

  /** All saved waypoints of a player, hidden ones included. */
  public @NotNull List<Saved> all(final @NotNull UUID player) {
    var file = file(player);
    if (!file.isFile()) {
      return List.of();
    }
    // Entries that WaypointsImpl.read rejects are dropped here, so the next write leaves them out
    // of the file.
    return YamlConfiguration.loadConfiguration(file).getMapList("waypoints").stream()
        .map(
            entry -> {
              var marker = WaypointsImpl.read(entry, PREFIX);
              return marker == null
                  ? null
                  : new Saved(marker, Boolean.TRUE.equals(entry.get("hidden")));
            })
        .filter(Objects::nonNull)
        .toList();
  }

  /**
   * Saves (or moves) one marker. {@code previous} is an old name the new marker replaces; its
   * hidden flag carries over.
   */
  public synchronized @NotNull Result save(
      final @NotNull UUID player, final @NotNull Marker marker, final @Nullable String previous) {
    // Each synchronized method re-reads, edits and rewrites the whole file, so writes from one
    // instance never interleave.
    var saved = new ArrayList<>(all(player));
    // The hidden flag is read before the old entry is removed below.
    var hidden =
        previous != null
            && saved.stream()
                .anyMatch(known -> known.marker().id().equals(markerId(previous)) && known.hidden());
    if (previous != null) {
      // The old entry is removed before the id check, so a move or a rename that only changes case
      // is not TAKEN. On TAKEN or FULL nothing is written and the old entry stays.
      saved.removeIf(known -> known.marker().id().equals(markerId(previous)));
    }
    if (saved.stream().anyMatch(known -> known.marker().id().equals(marker.id()))) {
      return Result.TAKEN;
    }
    // Because the replaced entry was removed first, a move still succeeds at MAX.
    if (saved.size() >= MAX) {
      return Result.FULL;
    }
    saved.add(new Saved(marker, hidden));
    return write(player, saved) ? Result.SAVED : Result.FAILED;
  }

  /**
   * Replaces all markers with one of the given names by {@code marker}, keeping the hidden flag if
   * any of them was hidden.
   */
  public synchronized @NotNull Result replace(
      final @NotNull UUID player,
      final @NotNull Marker marker,
      final @NotNull Collection<String> previous) {
    var ids = new HashSet<String>();
    previous.forEach(name -> ids.add(markerId(name)));
    var saved = new ArrayList<>(all(player));
    var hidden = saved.stream().anyMatch(known -> ids.contains(known.marker().id()) && known.hidden());
    saved.removeIf(known -> ids.contains(known.marker().id()));
    // At MAX with none of the previous names present, the new marker is not saved.
    if (saved.size() >= MAX) {
      return Result.FULL;
    }
    saved.add(new Saved(marker, hidden));
    return write(player, saved) ? Result.SAVED : Result.FAILED;
  }

  /**
   * Saves a waypoint where the player died, replacing the previous death waypoint whatever locale
   * it was named in. Y is clamped into the world's height; the write runs off the main thread.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDeath(final @NotNull PlayerDeathEvent event) {
    var player = event.getPlayer();
    if (!TaerraPermission.WEB_MARKERS_PERSONAL.check(player)) {
      return;
    }
    var at = player.getLocation();
    var world = at.getWorld();
    // The name uses the player's locale. plainInEveryLocale below collects the names in every
    // locale, so an earlier death waypoint is replaced even if it was named in another language.
    var name = Messages.plain(DEATH, player.locale());
    var marker =
        Marker.point(
                markerId(name),
                world.getKey(),
                new Vector(
                    at.getBlockX() + 0.5,
                    Math.clamp(at.getBlockY(), world.getMinHeight(), world.getMaxHeight() - 1),
                    at.getBlockZ() + 0.5),
                name)
            .withColor(DEATH_COLOR);
    // Everything is captured on the event thread; only the file work runs in the async task.
    var uuid = player.getUniqueId();
    var previous = Messages.plainInEveryLocale(DEATH);
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> replace(uuid, marker, previous));
  }

  /** Removes a waypoint by name; false if none existed or saving failed. */
  public synchronized boolean remove(final @NotNull UUID player, final @NotNull String name) {
    var saved = new ArrayList<>(all(player));
    var removed = saved.removeIf(known -> known.marker().id().equals(markerId(name)));
    // Short-circuit: nothing is written when no entry matched.
    return removed && write(player, saved);
  }

  /**
   * Hides or shows several markers at once. Returns how many changed; 0 also covers an I/O
   * failure, which is logged.
   */
  public synchronized int setHidden(
      final @NotNull UUID player, final @NotNull Collection<String> names, final boolean hidden) {
    var ids = new HashSet<String>();
    names.forEach(name -> ids.add(markerId(name)));
    var changed = 0;
    var saved = new ArrayList<Saved>();
    for (var known : all(player)) {
      if (ids.contains(known.marker().id()) && known.hidden() != hidden) {
        saved.add(new Saved(known.marker(), hidden));
        changed++;
      } else {
        saved.add(known);
      }
    }
    // The file is written only when something changed; a failed write reports 0.
    return changed > 0 && !write(player, saved) ? 0 : changed;
  }

  /**
   * Merges imported markers, or replaces everything first. Entries whose id is already present are
   * skipped. Returns how many were added/taken/full, or null on an I/O failure.
   */
  public synchronized @Nullable Imported importAll(
      final @NotNull UUID player, final @NotNull List<Saved> incoming, final boolean replace) {
    // With replace set, existing waypoints are ignored. An empty incoming list then deletes the
    // file.
    var saved = new ArrayList<Saved>(replace ? List.of() : all(player));
    var known = new HashMap<String, Saved>();
    saved.forEach(item -> known.put(item.marker().id(), item));
    var added = 0;
    var taken = 0;
    var full = 0;
    for (var entry : incoming) {
      // known also grows with accepted incoming entries, so a repeated id within incoming counts
      // as taken.
      if (known.containsKey(entry.marker().id())) {
        taken++;
      } else if (saved.size() >= MAX) {
        full++;
      } else {
        saved.add(entry);
        known.put(entry.marker().id(), entry);
        added++;
      }
    }
    // Without additions and without replace, nothing is written and the counts are returned as
    // they are.
    return added > 0 || replace ? (write(player, saved) ? new Imported(added, taken, full) : null)
        : new Imported(0, taken, full);
  }

  /**
   * Writes the player's file; an empty list deletes it. Returns false if saving failed, which is
   * logged.
   */
  private boolean write(final @NotNull UUID player, final @NotNull List<Saved> saved) {
    var file = file(player);
    try {
      if (saved.isEmpty()) {
        // Deleting is how an empty list is stored; all() then yields an empty list.
        Files.deleteIfExists(file.toPath());
      } else {
        var yaml = new YamlConfiguration();
        yaml.set(
            "waypoints",
            saved.stream()
                .map(
                    entry -> {
                      var written = WaypointsImpl.entry(entry.marker());
                      if (entry.hidden()) {
                        written.put("hidden", true);
                      }
                      return written;
                    })
                .toList());
        AtomicFiles.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      plugin.getLogger().log(Level.SEVERE, "Failed to save " + file, e);
      return false;
    }
    // The layer is refreshed only after a successful write or delete.
    layer.refresh(player);
    return true;
  }

  private @NotNull File file(final @NotNull UUID player) {
    return new File(directory, player + ".yml");
  }

  /** @param hidden whether the waypoint is left off the map. */
  public record Saved(@NotNull Marker marker, boolean hidden) {}

  /** Counts of added entries, entries whose id was taken, and entries over the limit. */
  public record Imported(int added, int taken, int full) {}

  public enum Result {
    SAVED,
    TAKEN,
    FULL,
    FAILED
  }
}
