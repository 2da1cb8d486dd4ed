package net.evravia.taerra.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.evravia.taerra.api.marker.MarkerLayer;
import net.evravia.taerra.api.marker.MarkerRegistry;
import net.evravia.taerra.limit.WorldLimits;
import net.evravia.taerra.model.WorldKeys;
import net.evravia.taerra.model.WorldLimit;
import net.evravia.taerra.rendering.RenderService;
import net.evravia.taerra.util.Names;
import net.evravia.taerra.waypoint.Waypoints;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Edits the settings, worlds, layers and world limits shown on the dashboard. */
public final class ConfigEditor {

  /** How a setting's value is rendered and validated. */
  @SuppressWarnings("NullableProblems")
  public enum Kind {
    NUMBER, TOGGLE, TEXT
  }

  /**
   * One editable `config.yml` entry (e.g. `web.name`).
   *
   * @param key dotted `config.yml` path
   * @param kind value type, see {@link Kind}
   * @param min inclusive lower bound for a {@link Kind#NUMBER}
   * @param max inclusive upper bound for a {@link Kind#NUMBER}
   * @param editable false for values the dashboard may only show, such as the web port
   */
  @SuppressWarnings("NullableProblems")
  public record Setting(@NotNull String key, @NotNull Kind kind, int min, int max, boolean editable) {

    private static Setting number(@NotNull final String key, final int min, final int max, final boolean editable) {
      return new Setting(key, Kind.NUMBER, min, max, editable);
    }

    private static Setting text(@NotNull final String key, final boolean editable) {
      return new Setting(key, Kind.TEXT, 0, 0, editable);
    }

    private static Setting toggle(@NotNull final String key) {
      return new Setting(key, Kind.TOGGLE, 0, 0, true);
    }
  }

  /**
   * What a change did: most apply live, the web port and host
   * restart the web server, and a value that fails validation
   * is rejected.
   */
  public enum Effect {APPLIED, WEB_RESTARTED, REJECTED}

  /**
   * The result of writing one setting: which {@link Effect} it has
   * and the stored value, or the given one for a {@link Effect#REJECTED} change.
   */
  @SuppressWarnings("NullableProblems")
  public record Change(@NotNull Effect effect, @NotNull Object value) {
  }

  /** The `config.yml` keys the dashboard owns; anything else in the file stays hand-edited. */
  public static final @NotNull List<Setting> SETTINGS = List.of(
      Setting.number("web.port", 1, 65535, false),
      Setting.text("web.host", false),
      Setting.text("web.public-url", false),
      Setting.text("web.name", true),
      Setting.number("join-hint.interval-days", 0, Integer.MAX_VALUE, true),
      Setting.number("rendering.render-threads", 0, Runtime.getRuntime().availableProcessors(), true),
      Setting.number("rendering.update-interval", 0, Integer.MAX_VALUE, true),
      Setting.number("cache.max-tiles", 1, 50_000, true),
      Setting.number("cache.max-chunks", 256, 131_072, true),
      Setting.toggle("markers.worldguard.enabled"),
      Setting.toggle("markers.worldguard.shown-by-default"),
      Setting.toggle("markers.worldborder.enabled"),
      Setting.toggle("markers.worldborder.shown-by-default"),
      Setting.toggle("markers.loaded-chunks.enabled"),
      Setting.toggle("markers.loaded-chunks.shown-by-default"));

  /** The revision namespace of settings (`setting:`), of marker layers (`layer:`),
   * of worlds (`world:`), and their enabled order (`order`). */
  public static final @NotNull String SETTING = "setting:";
  public static final @NotNull String WORLD = "world:";
  public static final @NotNull String LAYER = "layer:";
  public static final @NotNull String ORDER = "order";
  /**
   * The last segment of a world limit field, as in `world:minecraft:overworld:limit`.
   */
  public static final @NotNull String LIMIT = "limit";

  /** Ticks between revision samples of the live values. */
  private static final long TRACK_INTERVAL_TICKS = 20L;

  /**
   * The largest absolute block coordinate a limit bound may have.
   */
  private static final int MAX_COORDINATE = 30_000_000;

  /**
   * Matches ASCII control characters, which text settings must not contain.
   */
  private static final @NotNull Pattern CONTROL = Pattern.compile("\\p{Cntrl}");

  private final @NotNull Plugin plugin;
  private final @NotNull TaerraConfig config;
  private final @NotNull MarkerRegistry markers;
  private final @NotNull Waypoints waypoints;
  private final @NotNull WorldLimits limits;
  private final @NotNull RenderService renders;
  private final @NotNull Consumer<Set<String>> applied;
  private final @NotNull Runnable layersChanged;
  private final @NotNull LongConsumer published;
  private final @NotNull SettingsRevisions revisions = new SettingsRevisions();

  public ConfigEditor(
      @NotNull final Plugin plugin,
      @NotNull final TaerraConfig config,
      @NotNull final MarkerRegistry markers,
      @NotNull final Waypoints waypoints,
      @NotNull final WorldLimits limits,
      @NotNull final RenderService renders,
      @NotNull final Consumer<Set<String>> applied,
      @NotNull final Runnable layersChanged,
      @NotNull final LongConsumer published) {
    this.plugin = plugin;
    this.config = config;
    this.markers = markers;
    this.waypoints = waypoints;
    this.limits = limits;
    this.renders = renders;
    this.applied = applied;
    this.layersChanged = layersChanged;
    this.published = published;
  }

  /** @return the setting with this dotted key, or null when there is none */
  public static @Nullable Setting setting(@NotNull final String key) {
    return SETTINGS.stream().filter(setting -> setting.key().equals(key)).findFirst().orElse(null);
  }

  /** @return what changing the given setting takes to become effective */
  public static @NotNull Effect effect(@NotNull final String key) {
    // Only the web port and host need the web server restarted. Every other setting applies live.
    return key.equals("web.port") || key.equals("web.host") ? Effect.WEB_RESTARTED : Effect.APPLIED;
  }

  /** @return the revision field of this world's part: `world:myworld:enabled` and the like */
  public static @NotNull String worldField(@NotNull final String world, @NotNull final String part) {
    return WORLD + world + ":" + part;
  }

  /**
   * @return the enabled worlds in the wanted order: ids the enabled list does not know
   *     get dropped, enabled worlds missing from the wanted list are appended in their enabled order
   */
  static @NotNull List<String> order(@NotNull final List<String> wanted, @NotNull final List<String> enabled) {
    // For example wanted [b, x, a] with enabled [a, b, c] gives [b, a, c]. The unknown x is
    // dropped and c is appended. The LinkedHashSet keeps the first place of each id.
    final @NotNull Set<String> on = new HashSet<>(enabled);
    final @NotNull LinkedHashSet<String> order = new LinkedHashSet<>();
    wanted.stream().filter(on::contains).forEach(order::add);
    order.addAll(enabled);
    return List.copyOf(order);
  }

  /**
   * World ids are namespaced keys that contain colons, so the world id ends at the last colon. For
   * example `world:minecraft:overworld:enabled` gives `minecraft:overworld`.
   */
  private static @NotNull String worldOf(@NotNull final String field) {
    return field.substring(WORLD.length(), field.lastIndexOf(':'));
  }

  /** @return the dashboard form of a stored limit, a `none` shape carries no bounds */
  static @NotNull Map<String, Object> limitValue(final @Nullable WorldLimit limit) {
    final @NotNull Map<String, Object> value = new LinkedHashMap<>();
    // The shape name is lower-cased to match the strings normalizeLimit accepts.
    value.put("shape", limit == null ? "none" : limit.shape().name().toLowerCase(Locale.ROOT));
    if (limit != null) {
      value.put("minX", limit.minX());
      value.put("minZ", limit.minZ());
      value.put("maxX", limit.maxX());
      value.put("maxZ", limit.maxZ());
    }
    return value;
  }

  /**
   * @param given a client-supplied limit value, a shape plus integer bounds
   * @return its canonical form when it is coherent, null otherwise, in particular for
   *     a square or circle whose sides are unequal, odd or shorter than 2
   */
  static @Nullable Map<String, Object> normalizeLimit(final @Nullable Object given) {
    // Without a string shape there is nothing to validate.
    if (!(given instanceof Map<?, ?> map) || !(map.get("shape") instanceof final @NotNull String shape)) {
      return null;
    }
    if (shape.equals("none")) {
      return limitValue(null);
    }
    final @Nullable WorldLimit limit = limit(shape, map);
    return limit == null ? null : limitValue(limit);
  }

  /** @return a valid limit of the given shape, null for unknown shapes or incoherent bounds */
  private static @Nullable WorldLimit limit(final @NotNull String shape, final @NotNull Map<?, ?> map) {
    final int[] bounds = new int[4];
    final @NotNull String[] keys = {"minX", "minZ", "maxX", "maxZ"};
    for (int i = 0; i < keys.length; i++) {
      if (!(map.get(keys[i]) instanceof final @NotNull Number number)) {
        return null;
      }
      // A fraction, or a value outside the int range, changes under intValue and is rejected. The
      // MAX_COORDINATE bound keeps a width of at most 60,000,000, so the subtractions below cannot
      // overflow.
      if (number.doubleValue() != number.intValue() || Math.abs(number.intValue()) > MAX_COORDINATE) {
        return null;
      }
      bounds[i] = number.intValue();
    }
    // For example minX -100 and maxX 100 give a width of 200. A square or circle also needs the
    // same depth, an even side and a side of at least 2.
    final int width = bounds[2] - bounds[0];
    final int depth = bounds[3] - bounds[1];
    if (width < 0 || depth < 0) {
      return null;
    }
    return switch (shape) {
      case "rectangle" -> new WorldLimit(WorldLimit.Shape.RECTANGLE, bounds[0], bounds[1], bounds[2], bounds[3]);
      // Only "square" and "circle" reach this branch, so the upper-cased shape is used directly as
      // the enum constant name.
      case "square", "circle" -> width != depth || width < 2 || width % 2 != 0 ? null
          : new WorldLimit(WorldLimit.Shape.valueOf(shape.toUpperCase(Locale.ROOT)), bounds[0], bounds[1], bounds[2], bounds[3]);
      default -> null;
    };
  }

  /**
   * @return the limit a dashboard form value describes, null for a `none` shape or an invalid one
   */
  private static @Nullable WorldLimit limit(final @NotNull Object normalized) {
    // A `none` shape falls to the default branch of limit(shape, map) and yields null, which the
    // render service takes as lifting the limit.
    return normalized instanceof Map<?, ?> map && map.get("shape") instanceof final @NotNull String shape
        ? limit(shape, map)
        : null;
  }

  private static boolean same(final @Nullable Object a, final @Nullable Object b) {
    return Objects.equals(a, b);
  }

  /** Seed the revisions from the live values and keep sampling them. */
  public void start() {
    // Seeding first gives the timer's first sample a baseline, so values at startup carry no
    // author.
    this.revisions.seed(values(), System.currentTimeMillis());
    // The periodic sample records changes made outside this editor, attributed to no one.
    Bukkit.getScheduler().runTaskTimer(this.plugin, () -> track(null), TRACK_INTERVAL_TICKS, TRACK_INTERVAL_TICKS);
  }

  /** @return the current value of the given `config.yml` key */
  public @Nullable Object get(final @NotNull String key) {
    return this.plugin.getConfig().get(key);
  }

  /**
   * Validate, save and apply one setting, then record the change in the revisions.
   *
   * @param who whoever sent the request, recorded as the change's author
   * @return the change, {@link Effect#REJECTED} for an unknown key or an invalid value
   */
  public @NotNull Change set(
      final @NotNull String key,
      final @NotNull Object given,
      final @NotNull String who) {
    // a quoted empty string stands for the empty text
    final @Nullable Object value = valid(key, "\"\"".equals(given) ? "" : given);
    if (value == null) {
      // A rejected change echoes the value as given.
      return new Change(Effect.REJECTED, given);
    }
    // Order matters: the live config is written, then saved, then applied. Tracking comes last so
    // the revision sees the new value.
    write(key, value);
    this.plugin.saveConfig();
    this.applied.accept(Set.of(key));
    track(who);
    return new Change(effect(key), value);
  }

  /** Enable or disable a world on the map. */
  public void setWorldEnabled(final @NotNull String worldName, final boolean enabled, final @NotNull String who) {
    this.config.setWorldEnabled(this.plugin, worldName, enabled);
    track(who);
  }

  /** Mark a world private, or public again. */
  public void setWorldPrivate(final @NotNull String worldName, final boolean hidden, final @NotNull String who) {
    this.config.setWorldPrivate(this.plugin, worldName, hidden);
    track(who);
  }

  /**
   * Name a world in the map, an empty name removes the override.
   *
   * @return false for a world id that is no namespaced key, or one containing
   *     a dot when a name other than the default is given
   */
  public boolean setWorldName(
      final @NotNull String worldName,
      final @NotNull String given,
      final @NotNull String who) {
    final @Nullable String name = worldName(worldName, given);
    if (name == null) {
      return false;
    }
    this.config.setWorldName(this.plugin, worldName, name);
    track(who);
    return true;
  }

  /** Move an enabled world to a 1-based place in the order, clamped to the list.
   *
   * @return false for a disabled world, the enabled list has no place for it
   */
  public boolean moveWorld(final @NotNull String worldName, final int position, final @NotNull String who) {
    if (!this.config.worldEnabled(worldName)) {
      return false;
    }
    final @NotNull List<String> order = new ArrayList<>(this.config.enabledWorlds());
    order.remove(worldName);
    // The index is taken after the world is removed, so position 0 or less puts it first and any
    // position past the end puts it last. For example, moving a in [a, b, c] to 3 gives [b, c, a].
    order.add(Math.clamp(position - 1, 0, order.size()), worldName);
    this.config.setWorlds(this.plugin, order, Set.copyOf(this.config.privateWorlds()), this.config.worldNames());
    track(who);
    return true;
  }

  /**
   * Mark a layer private, or public again.
   *
   * @return false for a layer that neither exists nor is marked private
   */
  public boolean setLayerPrivate(final @NotNull String layerId, final boolean hidden, final @NotNull String who) {
    // A layer whose marker or group is gone can still be made public again while it stays marked
    // private.
    if (this.markers.existingLayer(layerId) == null && !this.config.layerPrivate(layerId)) {
      return false;
    }
    this.config.setLayerPrivate(this.plugin, layerId, hidden);
    this.layersChanged.run();
    track(who);
    return true;
  }

  /**
   * Set — or with {@code limit = null} lift — a world's render region through {@link RenderService#limit},
   * and track it when the render started.
   *
   * @param limit the new limit, or null to lift it
   * @return what the render service answered
   */
  @SuppressWarnings("UnusedReturnValue")
  public RenderService.@NotNull Start setLimit(
      final @NotNull World world,
      final @Nullable WorldLimit limit,
      final @NotNull String who) {
    final RenderService.@NotNull Start start = this.renders.limit(world, limit);
    // Only a started render changes the limit, so any other answer leaves the revisions alone.
    if (start instanceof RenderService.Started) {
      track(who);
    }
    return start;
  }

  /** The current settings, worlds, and values, sampled on the main thread. */
  public @NotNull CompletableFuture<View> view() {
    return onMainThread(this::viewNow);
  }

  /** Apply a batch of changes on the main thread. */
  public @NotNull CompletableFuture<Outcome> apply(
      final long base, final @NotNull Map<String, Object> changes, final @NotNull String who) {
    return onMainThread(() -> applyNow(base, changes, who));
  }

  /**
   * Sample the current values into the revisions and publish the new revision
   * when any field changed.
   *
   * @param who whoever sent the request, or null for a sample no editor caused
   */
  private void track(final @Nullable String who) {
    // A sample that changed nothing does not publish a new revision.
    if (!this.revisions.track(values(), who, System.currentTimeMillis()).isEmpty()) {
      this.published.accept(this.revisions.revision());
    }
  }

  /** Run the task on the server thread — Bukkit's config, registries, and world maps are not thread safe. */
  private <T> @NotNull CompletableFuture<T> onMainThread(final @NotNull Supplier<T> task) {
    final @NotNull CompletableFuture<T> result = new CompletableFuture<>();
    // A runtime exception completes the future exceptionally, so callers waiting on it are not
    // left hanging.
    Bukkit.getScheduler().runTask(this.plugin, () -> {
      try {
        result.complete(task.get());
      } catch (final RuntimeException e) {
        result.completeExceptionally(e);
      }
    });
    return result;
  }

  /** Build {@link View} on the main thread only. */
  private @NotNull View viewNow() {
    // Sampling first makes the view's revision match the values it reports.
    track(null);
    final @NotNull List<SettingInfo> settings = SETTINGS.stream()
        .map(setting -> new SettingInfo(setting.key(), setting.kind().name().toLowerCase(Locale.ROOT), setting.editable(),
            setting.kind() == Kind.NUMBER ? setting.min() : null,
            setting.kind() == Kind.NUMBER ? setting.max() : null))
        .toList();
    final @NotNull List<WorldInfo> worlds = worldIds().stream().map(id -> {
      final @Nullable World world = WorldKeys.resolve(id);
      final @Nullable NamespacedKey key = NamespacedKey.fromString(id);
      return new WorldInfo(id,
          key == null ? id : WorldKeys.displayName(key),
          world == null ? null : world.getEnvironment().name());
    }).toList();
    // authors without a name are left out
    final @NotNull Map<String, SettingsRevisions.Author> authors = new HashMap<>();
    this.revisions.authors().forEach((field, author) -> {
      if (author.name() != null) {
        authors.put(field, author);
      }
    });
    // Copied so the view does not change with later author updates.
    return new View(this.revisions.revision(), settings, worlds, layers(), values(), Map.copyOf(authors));
  }

  /** Apply the whole batch or none of it. Main thread only. */
  private @NotNull Outcome applyNow(
      final long base, final @NotNull Map<String, Object> changes, final @NotNull String who) {
    final @NotNull Map<String, Object> current = values();
    final @NotNull Map<String, Object> next = new LinkedHashMap<>();
    for (final Map.@NotNull Entry<String, Object> change : changes.entrySet()) {
      // The current values hold every known field, so an unknown field or a null value rejects the
      // whole batch before any write.
      final @Nullable Object value = current.containsKey(change.getKey()) ? normalize(change.getKey(), change.getValue(), current) : null;
      if (value == null) {
        return new Invalid(change.getKey());
      }
      next.put(change.getKey(), value);
    }

    final @NotNull List<Conflict> conflicts = new ArrayList<>();
    next.forEach((field, value) -> {
      // Only a field the batch would actually change can conflict. Resending the value that is
      // already current is never a conflict, even if someone else wrote that field after base.
      if (!same(current.get(field), value) && this.revisions.changedSince(field, base)) {
        conflicts.add(new Conflict(field, current.get(field), this.revisions.author(field)));
      }
    });
    if (!conflicts.isEmpty()) {
      // The fresh view lets the client rebase onto the current values.
      return new Conflicted(List.copyOf(conflicts), viewNow());
    }

    // No-op entries are dropped only after the conflict check, so everything written and logged
    // below is a real change.
    next.entrySet().removeIf(entry -> same(current.get(entry.getKey()), entry.getValue()));
    if (next.isEmpty()) {
      // A batch of nothing but no-ops writes, saves and tracks nothing.
      return new Applied(viewNow());
    }
    // only one limit per batch, a second one is rejected before anything is written
    final @NotNull List<String> limitFields = next.keySet().stream()
        .filter(field -> field.startsWith(WORLD) && field.endsWith(':' + LIMIT)).toList();
    // The second limit field is the one reported, because the first would have been accepted on
    // its own.
    if (limitFields.size() > 1) {
      return new Invalid(limitFields.get(1));
    }
    // a limit needs its world enabled after this batch and no render running
    for (final @NotNull String field : limitFields) {
      final @NotNull String world = worldOf(field);
      // The enabled state this batch leaves behind decides: an `enabled` value in the batch wins,
      // otherwise the saved state counts.
      if (next.get(worldField(world, "enabled")) instanceof final Boolean on ? !on : !this.config.worldEnabled(world)) {
        return new Invalid(field);
      }
      // This check runs before any write, so a Busy outcome leaves every field untouched.
      if (this.renders.rendering() != null) {
        return new Busy(field, viewNow());
      }
    }
    // Settings are written first and saved once. The applied callback then gets the bare config
    // keys without the `setting:` prefix.
    final @NotNull Set<String> written = new LinkedHashSet<>();
    next.forEach((field, value) -> {
      if (field.startsWith(SETTING)) {
        write(field.substring(SETTING.length()), value);
        written.add(field.substring(SETTING.length()));
      }
    });
    if (!written.isEmpty()) {
      this.plugin.saveConfig();
      this.applied.accept(written);
    }

    final @NotNull List<String> enabled = new ArrayList<>(this.config.enabledWorlds());
    final @NotNull Set<String> hidden = new LinkedHashSet<>(this.config.privateWorlds());
    final @NotNull Map<String, String> names = new HashMap<>(this.config.worldNames());
    boolean worlds = false;
    for (final Map.@NotNull Entry<String, Object> change : next.entrySet()) {
      final @NotNull String field = change.getKey();
      // Limit fields go to the render service further down, not into the world lists.
      if (!field.startsWith(WORLD) || limitFields.contains(field)) {
        continue;
      }
      worlds = true;
      final @NotNull String world = worldOf(field);
      // Normalize only admits enabled, private, name and limit world fields, and limits are
      // skipped above, so the default branch handles `name`.
      switch (field.substring(field.lastIndexOf(':') + 1)) {
        case "enabled" -> {
          // Removing first and then adding means re-enabling a world moves it to the end of the
          // enabled list.
          enabled.remove(world);
          if (Boolean.TRUE.equals(change.getValue())) {
            enabled.add(world);
          }
        }
        case "private" -> {
          hidden.remove(world);
          if (Boolean.TRUE.equals(change.getValue())) {
            hidden.add(world);
          }
        }
        default -> {
          if (change.getValue() instanceof final @NotNull String name && !name.isEmpty()) {
            names.put(world, name);
          } else {
            names.remove(world);
          }
        }
      }
    }
    // The order is applied after the enable changes, so a world enabled in this batch but missing
    // from the wanted list is appended. A wanted world that ends up disabled is dropped.
    @NotNull List<String> order = List.copyOf(enabled);
    if (next.get(ORDER) instanceof final @NotNull List<?> wanted) {
      worlds = true;
      order = order(wanted.stream().map(String::valueOf).toList(), enabled);
    }
    if (worlds) {
      // the world lists are written in one go
      this.config.setWorlds(this.plugin, order, hidden, names);
    }
    // limits go to the render service, only for worlds that are loaded
    for (final @NotNull String field : limitFields) {
      final @Nullable World world = WorldKeys.resolve(worldOf(field));
      if (world != null) {
        // A `none` limit turns into null here and lifts the limit.
        this.renders.limit(world, limit(next.get(field)));
      }
    }

    boolean layers = false;
    for (final Map.@NotNull Entry<String, Object> change : next.entrySet()) {
      if (change.getKey().startsWith(LAYER)) {
        // The layer id is the field with the `layer:` prefix removed.
        this.config.setLayerPrivate(this.plugin, change.getKey().substring(LAYER.length()), Boolean.TRUE.equals(change.getValue()));
        layers = true;
      }
    }
    if (layers) {
      this.layersChanged.run();
    }

    // Each applied change is logged with its author.
    next.forEach((field, value) -> this.plugin.getLogger().info(who + " set " + field + " to " + value));
    track(who);
    return new Applied(viewNow());
  }

  /**
   * @param field the revision field the value is for
   * @param value the raw client value
   * @param current the current values, to see which worlds can take values
   * @return the canonical value, or null when it is not acceptable
   */
  private @Nullable Object normalize(
      final @NotNull String field,
      final @Nullable Object value,
      final @NotNull Map<String, Object> current) {
    if (value == null) {
      return null;
    }
    if (field.startsWith(SETTING)) {
      final @Nullable Setting setting = setting(field.substring(SETTING.length()));
      return setting == null || !setting.editable() ? null : valid(setting.key(), value);
    }
    if (field.equals(ORDER)) {
      if (!(value instanceof List<?> list)) {
        return null;
      }
      final @NotNull List<String> order = new ArrayList<>();
      for (final @Nullable Object world : list) {
        // Duplicate ids and ids of worlds the dashboard does not list reject the whole order. An
        // id only needs to be known here, not enabled.
        if (!(world instanceof final @NotNull String id) || order.contains(id) || !current.containsKey(worldField(id, "enabled"))) {
          return null;
        }
        order.add(id);
      }
      return List.copyOf(order);
    }
    if (field.startsWith(WORLD)) {
      final @NotNull String world = worldOf(field);
      if (field.endsWith(':' + LIMIT)) {
        // a limit needs a loaded world
        return WorldKeys.resolve(world) == null ? null : normalizeLimit(value);
      }
      // A name goes through worldName, so a blank or default name becomes the empty string.
      // Enabled and private take only booleans.
      return field.endsWith(":name") ? value instanceof final @NotNull String name ? worldName(world, name) : null
          : value instanceof Boolean ? value : null;
    }
    // Any field outside the known namespaces is rejected.
    return field.startsWith(LAYER) && value instanceof Boolean ? value : null;
  }

  /** @return every settings revision field and its current value */
  private @NotNull Map<String, Object> values() {
    final @NotNull Map<String, Object> values = new LinkedHashMap<>();
    for (final @NotNull Setting setting : SETTINGS) {
      final @Nullable Object value = get(setting.key());
      final Object stored = switch (setting.kind()) {
        // A number setting holding a non-number reads as null, which compares unequal to any valid
        // value sent by a client.
        case NUMBER -> value instanceof final Number number ? number.intValue() : null;
        case TOGGLE -> Boolean.TRUE.equals(value);
        // A missing text reads as the empty string, matching how an empty text is stored.
        case TEXT -> value == null ? "" : String.valueOf(value);
      };
      values.put(SETTING + setting.key(), stored);
    }
    for (final @NotNull String world : worldIds()) {
      values.put(worldField(world, "enabled"), this.config.worldEnabled(world));
      values.put(worldField(world, "private"), this.config.worldPrivate(world));
      // The empty string stands for no name override.
      values.put(worldField(world, "name"), this.config.worldNames().getOrDefault(world, ""));
      // A world with no stored limit shows as `{shape: none}`.
      values.put(worldField(world, LIMIT), limitValue(this.limits.get(world)));
    }
    values.put(ORDER, List.copyOf(this.config.enabledWorlds()));
    for (final @NotNull LayerInfo layer : layers()) {
      values.put(LAYER + layer.id(), this.config.layerPrivate(layer.id()));
    }
    return values;
  }

  /** @return every world the dashboard can show once, enabled ones first in their saved order */
  private @NotNull List<String> worldIds() {
    // Enabled worlds may be unloaded. Loaded worlds that are not enabled follow in sorted id
    // order, so the list is stable between samples.
    final @NotNull List<String> ids = new ArrayList<>(this.config.enabledWorlds());
    Bukkit.getWorlds().stream()
        .map(WorldKeys::id)
        .filter(id -> !ids.contains(id))
        .sorted(Comparator.naturalOrder())
        .forEach(ids::add);
    return ids;
  }

  /** @return the markers layers and waypoint groups currently known, each privacy-settable,
   * followed by the ids that lost their backing marker or group yet kept an override */
  private @NotNull List<LayerInfo> layers() {
    final @NotNull Map<String, LayerInfo> layers = new LinkedHashMap<>();
    for (final @NotNull MarkerLayer layer : this.markers.layers()) {
      layers.put(layer.id(), new LayerInfo(layer.id(), layer.label(), true));
    }
    for (final Waypoints.@NotNull Group group : this.waypoints.groups()) {
      // putIfAbsent lets a marker layer keep its label when a waypoint group has the same id.
      layers.putIfAbsent(group.id(), new LayerInfo(group.id(), group.label(), true));
    }
    // private layers with no marker or group left are listed as absent
    for (final @NotNull String layer : this.config.privateLayers()) {
      // Such layers are labelled by their id because nothing else supplies a label.
      layers.putIfAbsent(layer, new LayerInfo(layer, layer, false));
    }
    return List.copyOf(layers.values());
  }

  /**
   * @return the normalized override, empty for the default name, null when it can
   *     not be stored as a config.yml key or the id itself is not a key
   */
  private @Nullable String worldName(final @NotNull String worldName, final @NotNull String given) {
    final @Nullable NamespacedKey key = NamespacedKey.fromString(worldName);
    if (key == null || given.isBlank() || given.strip().equals(WorldKeys.displayName(key))) {
      // a blank or default name clears the override
      return key == null ? null : "";
    }
    // Bukkit config paths use '.' as separator, so a world id with a dot cannot be a key of the
    // names section.
    return worldName.contains(".") ? null : Names.of(given);
  }

  /** @return the validated value for the given `config.yml` key */
  private @Nullable Object valid(final @NotNull String key, final @NotNull Object value) {
    final @Nullable Setting setting = setting(key);
    if (setting == null) {
      return null;
    }
    return switch (setting.kind()) {
      // For example 3.0 is accepted as 3 while 2.5 is rejected. The bounds are inclusive.
      case NUMBER -> value instanceof final @NotNull Number number
          && number.doubleValue() == number.intValue()
          && number.intValue() >= setting.min()
          && number.intValue() <= setting.max()
          ? number.intValue() : null;
      case TOGGLE -> value instanceof Boolean ? value : null;
      // text with control characters is rejected
      case TEXT -> value instanceof final @NotNull String text && !CONTROL.matcher(text).find()
          ? key.equals("web.name") && !text.isBlank() ? Names.of(text) : text.strip()
          : null;
    };
  }

  /** Write into the live config; callers save it. */
  private void write(final @NotNull String key, final @NotNull Object value) {
    this.plugin.getConfig().set(key, value);
  }

  /**
   * A world in the dashboard form. {@code environment} is null while the world is not loaded.
   */
  public record WorldInfo(@NotNull String id, @NotNull String defaultName, @Nullable String environment) {
  }

  /** A layer in the dashboard form; {@code present} is false for one no marker or group still provides. */
  public record LayerInfo(@NotNull String id, @NotNull String label, boolean present) {
  }

  /** A {@link Setting} in the dashboard form. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record SettingInfo(
      @NotNull String key, @NotNull String kind, boolean editable,
      @Nullable Integer min,
      @Nullable Integer max) {
  }

  /** The dashboard's current state: every value plus the author board and the revision it is for. */
  public record View(
      long revision, @NotNull List<SettingInfo> settings, @NotNull List<WorldInfo> worlds,
      @NotNull List<LayerInfo> layers, @NotNull Map<String, Object> values,
      @NotNull Map<String, SettingsRevisions.Author> authors) {
  }

  /** A field changed since the base revision, with its current value and who changed it. */
  public record Conflict(@NotNull String field, @Nullable Object value, SettingsRevisions.@Nullable Author by) {
  }

  /**
   * The result of apply: written, conflicted, invalid or busy.
   */
  @SuppressWarnings("NullableProblems")
  public sealed interface Outcome permits Applied, Conflicted, Invalid, Busy {
  }

  /** The batch was written, {@code view} is the dashboard as it is now. */
  public record Applied(@NotNull View view) implements Outcome {
  }

  /**
   * A changed field was written since the given {@code base}, not a single
   * change was applied. {@code view} carries the current values and the board of who
   * wrote them.
   */
  public record Conflicted(@NotNull List<Conflict> conflicts, @NotNull View view) implements Outcome {
  }

  /** A value that fails validation rejects the whole batch, nothing was applied. */
  public record Invalid(@NotNull String field) implements Outcome {
  }

  /**
   * A world limit change while a render is running, nothing was applied.
   */
  public record Busy(@NotNull String field, @NotNull View view) implements Outcome {
  }
}
