package net.evravia.taerra.waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a {@code markers.yml} (Dynmap syntax) and adds its points to the server-wide waypoint
 * list.
 */
public final class DynmapImport {

  @NotNull private final Plugin plugin;
  @NotNull private final Waypoints waypoints;

  public DynmapImport(@NotNull final Plugin plugin, @NotNull final Waypoints waypoints) {
    this.plugin = plugin;
    this.waypoints = waypoints;
  }

  /**
   * Imports a markers.yml by path relative to the plugins folder. Null means no such file.
   */
  @Nullable public Report run(@NotNull final String path) {
    // The path is resolved against the parent of the plugin's data folder, which is the plugins
    // folder.
    var file = new File(plugin.getDataFolder().getParentFile(), path);
    if (!file.isFile()) {
      return null;
    }
    var parsed = DynmapMarkers.parse(YamlConfiguration.loadConfiguration(file));

    var taken = new HashSet<String>();
    // Names are compared in lower case, so "Farm" in the file is skipped when "farm" already
    // exists. Set.add returning false marks the duplicate.
    waypoints.names().forEach(name -> taken.add(name.toLowerCase(Locale.ROOT)));
    var imported = new ArrayList<Waypoints.Waypoint>();
    var groups = new HashSet<String>();
    var existing = 0;
    var unknownWorlds = 0;
    for (var found : parsed.points()) {
      var world = plugin.getServer().getWorld(found.world());
      if (world == null) {
        unknownWorlds++;
      } else if (!taken.add(found.name().toLowerCase(Locale.ROOT))) {
        existing++; // name already used by an existing waypoint or an earlier entry
      } else {
        imported.add(
            new Waypoints.Waypoint(
                found.name(),
                new Location(world, found.x(), found.y(), found.z()),
                Color.fromRGB(found.rgb()),
                found.group()));
        var groupId = Waypoints.groupLayerId(found.group());
        if (groupId != null) {
          groups.add(groupId); // distinct groups of the imported points
        }
      }
    }
    // Every set flagged hidden is applied, even one with no imported point.
    parsed.hiddenGroups().forEach(waypoints::hideByDefault); // Dynmap "hide": hidden by default here
    waypoints.addAll(imported);

    // Every parsed point ends up in exactly one of imported, existing or unknownWorlds, so those
    // three add up to points.
    return new Report(
        parsed.points().size(),
        parsed.shapes(),
        imported.size(),
        groups.size(),
        existing,
        unknownWorlds);
  }

  /** Counts of what the import found and did. */
  public record Report(
      int points, int shapes, int imported, int groups, int existing, int unknownWorlds) {

    /** Whether the file held neither points nor shapes. */
    public boolean empty() {
      return points == 0 && shapes == 0;
    }
  }
}
