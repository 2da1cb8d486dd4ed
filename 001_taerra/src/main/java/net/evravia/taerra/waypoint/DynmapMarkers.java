package net.evravia.taerra.waypoint;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.evravia.taerra.util.Names;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads Dynmap marker YAML into points.
 *
 * <p>Points of the "markers" set have no group; every other set becomes a group named after its
 * label, and a set with {@code hide: true} is listed in {@link Parsed#hiddenGroups}. Lines, areas
 * and circles are only counted.
 */
public final class DynmapMarkers {

  private static final @NotNull String DEFAULT_SET = "markers";
  /** Dynmap's spawn markers are auto-managed from the world spawn, never user data. */
  private static final @NotNull String DYNMAP_SPAWN = "_spawn_";

  /** Color for an empty or "default" icon. */
  private static final int DEFAULT_COLOR = 0x4FA3E0;

  /** Minecraft dye colors; icons without a known color are spread over them by name hash. */
  private static final int @NotNull [] ICON_DYES = {
    0xB02E26, 0xF9801D, 0xFED83D, 0x80C71F, 0x5E7C16, 0x169C9C, 0x3AB3DA, 0x3C44AA, 0x8932B8,
    0xC74EBD, 0xF38BAA, 0x835432
  };
  private static final @NotNull Map<String, Integer> ICON_COLORS =
      Map.of(
          "redflag", 0xB02E26,
          "orangeflag", 0xF9801D,
          "yellowflag", 0xFED83D,
          "greenflag", 0x5E7C16,
          "blueflag", 0x3C44AA,
          "purpleflag", 0x8932B8,
          "pinkflag", 0xF38BAA,
          "world", 0xFFCF3F);

  private DynmapMarkers() {}

  /** One point marker read from the file. */
  public record Found(
      @NotNull String name,
      @NotNull String world,
      double x,
      double y,
      double z,
      int rgb,
      @Nullable String group) {}

  /** @param shapes how many lines/areas/circles the sets hold. */
  public record Parsed(
      @NotNull List<Found> points, @NotNull Set<String> hiddenGroups, int shapes) {}

  public static @NotNull Parsed parse(@NotNull final ConfigurationSection yaml) {
    var points = new ArrayList<Found>();
    var hidden = new HashSet<String>();
    var shapes = 0;
    var sets = yaml.getConfigurationSection("sets");
    if (sets == null) {
      return new Parsed(points, hidden, 0);
    }
    // This map is shared across all sets, so numbering keeps names unique in the whole file rather
    // than per set.
    var seen = new HashMap<String, Integer>();
    for (var setId : sets.getKeys(false)) {
      var set = sets.getConfigurationSection(setId);
      if (set == null) {
        continue;
      }
      // the default set holds ungrouped points; other sets are grouped by their label
      var group =
          setId.equals(DEFAULT_SET)
              ? null
              : DynmapMarkers.truncate(DynmapMarkers.text(set.getString("label"), setId), Names.MAX_LENGTH);
      if (group != null && set.getBoolean("hide")) {
        hidden.add(group); // Dynmap "hide": the group starts hidden
      }
      var markers = set.getConfigurationSection("markers");
      if (markers != null) {
        for (var id : markers.getKeys(false)) {
          var marker = markers.getConfigurationSection(id);
          var world = marker == null ? null : marker.getString("world");
          // Entries without a world, and entries that are not sections, are skipped.
          if (world == null || id.startsWith(DYNMAP_SPAWN)) {
            continue;
          }
          var label = marker.getString("label", "");
          // Markup is stripped before cleaning. Otherwise clean would turn "<b>Farm</b>" into "b
          // Farm b", keeping the tag names as words.
          if (marker.getBoolean("markup")) {
            label = DynmapMarkers.stripMarkup(label);
          }
          points.add(
              new Found(
                  DynmapMarkers.unique(DynmapMarkers.text(label, id), seen),
                  world,
                  marker.getDouble("x"),
                  marker.getDouble("y"),
                  marker.getDouble("z"),
                  DynmapMarkers.color(marker.getString("icon", "")),
                  group));
        }
      }
      // Shapes are counted for every set, including the default one.
      shapes += count(set, "areas") + count(set, "lines") + count(set, "circles");
    }
    return new Parsed(points, hidden, shapes);
  }

  /**
   * 0xRRGGBB for a Dynmap icon id; empty or "default" gets the default color, anything without a
   * known flag color lands on a dye.
   */
  static int color(@NotNull final String icon) {
    var name = icon.toLowerCase(Locale.ROOT);
    if (name.isEmpty() || name.equals("default")) {
      return DEFAULT_COLOR;
    }
    var flag = ICON_COLORS.get(name);
    // String.hashCode can be negative; floorMod keeps the index in 0..11. Example: "abc" hashes to
    // 96354, and 96354 mod 12 = 6, giving 0x169C9C.
    return flag != null ? flag : ICON_DYES[Math.floorMod(name.hashCode(), ICON_DYES.length)];
  }

  private static int count(@NotNull final ConfigurationSection set, @NotNull final String kind) {
    var section = set.getConfigurationSection(kind);
    return section == null ? 0 : section.getKeys(false).size();
  }

  /** The cleaned value, else the cleaned fallback, else "Waypoint". */
  private static @NotNull String text(@Nullable final String value, @NotNull final String fallback) {
    var cleaned = clean(value);
    return cleaned.isEmpty() ? (clean(fallback).isEmpty() ? "Waypoint" : clean(fallback)) : cleaned;
  }

  static @NotNull String clean(@Nullable final String value) {
    if (value == null) {
      return "";
    }
    // NFC first, so a letter written with a combining accent becomes one \p{L} character instead
    // of being cut at the mark.
    var normalized = Normalizer.normalize(value, Normalizer.Form.NFC);
    // Each run of disallowed characters becomes one space. Example: "Farm\t<1>" gives "Farm 1 ",
    // then "Farm 1" after strip.
    return normalized
        .replaceAll("[^\\p{L}\\p{N} _.,:'&()#!?+-]+", " ")
        .replaceAll(" {2,}", " ")
        .strip();
  }

  /** Dynmap labels may carry HTML markup; keep only the text. */
  static @NotNull String stripMarkup(@NotNull final String html) {
    return html
        .replaceAll("<[^>]*>", " ")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .replaceAll("\\s+", " ")
        .strip();
  }

  /** Numbers repeated labels (case-insensitive) so each name is unique within 32 characters. */
  static @NotNull String unique(@NotNull final String label, @NotNull final Map<String, Integer> seen) {
    var base = truncate(label, Names.MAX_LENGTH);
    // The key is lower case, so "Farm" and "FARM" share one counter. The third occurrence becomes
    // "Farm 3".
    var key = base.toLowerCase(Locale.ROOT);
    var count = seen.merge(key, 1, Integer::sum);
    if (count == 1) {
      return base;
    }
    while (true) {
      var suffix = " " + count;
      // The base is shortened to leave room for the suffix. Example: a 32-character label seen
      // twice is cut to 30 characters plus " 2", giving 32.
      var name = truncate(base, Names.MAX_LENGTH - suffix.length()).strip() + suffix;
      // The numbered name is recorded too, so neither an earlier nor a later label can equal it.
      if (seen.putIfAbsent(name.toLowerCase(Locale.ROOT), 1) == null) {
        seen.put(key, count);
        return name;
      }
      count++;
    }
  }

  private static @NotNull String truncate(@NotNull final String value, final int length) {
    // Stripping after the cut can make the result shorter than length.
    return value.length() <= length ? value : value.substring(0, length).strip();
  }
}
