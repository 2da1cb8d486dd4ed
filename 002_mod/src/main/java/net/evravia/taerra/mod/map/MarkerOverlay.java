/*
 * Keeps a cache of marker overlay textures, one per map tile and zoom level, for the current
 * scene. Each draw call works out which tiles the view rectangle covers and makes a cache entry
 * for each one. It then draws the finished textures, or borrows from nearby levels for tiles that
 * have never been rendered. When the view is settled, it starts background renders for stale
 * tiles, nearest to the centre first, and finally trims the cache. Each render result comes back
 * on the client thread through Minecraft.execute, and rendered uploads it only if its entry is
 * still current. setScene must be called before draw draws anything.
 */
package net.evravia.taerra.mod.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.evravia.taerra.mod.util.Texture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.slf4j.Logger;

/** Marker layer rasterised per map tile in the background and cached as textures. */
final class MarkerOverlay {
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final int MAX_TEXTURES = 192;
  private static final int MAX_ENTRIES = 4096;
  private static final int MAX_JOBS = 4;
  private static final int FALLBACK_LEVELS = 3;

  /**
   * Access order is on, so get and computeIfAbsent move an entry to the end, and trim walks from
   * the least recently used entry.
   */
  private final LinkedHashMap<OverlayKey, Entry> cache = new LinkedHashMap<>(64, 0.75F, true);
  private @Nullable OverlayScene scene;
  private int jobs;
  /**
   * Counts the textures held by entries; rendered raises it and release lowers it.
   */
  private int textures;

  void setScene(final @NotNull OverlayScene scene) {
    // A scene in another space makes every tile useless, but one in the same space keeps its
    // textures until the version check re-renders them.
    if (this.scene != null && !this.scene.sameSpace(scene)) {
      clear();
    }
    this.scene = scene;
  }

  void draw(
      final @NotNull GuiGraphicsExtractor graphics,
      final @NotNull GpuSampler sampler,
      final int level,
      final double originX,
      final double originY,
      final double unitPixels,
      final double[] view,
      final boolean settled) {
    final OverlayScene scene = this.scene;
    if (scene == null) {
      return;
    }
    final double units = Projection.tileUnits(level);
    // view is [minX, minY, maxX, maxY] in map units; with 256 units per tile, a left edge of -300
    // floors to tile -2.
    final int firstX = (int) Math.floor(view[0] / units);
    final int lastX = (int) Math.floor(view[2] / units);
    final int firstY = (int) Math.floor(view[1] / units);
    final int lastY = (int) Math.floor(view[3] / units);
    final @NotNull List<OverlayKey> wanted = new ArrayList<>();
    for (int x = firstX; x <= lastX; x++) {
      for (int y = firstY; y <= lastY; y++) {
        final @NotNull OverlayKey key = new OverlayKey(level, x, y);
        final @NotNull Entry entry = this.cache.computeIfAbsent(key, k -> new Entry());
        if (entry.version != scene.version() && !entry.rendering) {
          wanted.add(key);
        }
        if (entry.texture != null) {
          blit(graphics, sampler, entry.texture, key, originX, originY, unitPixels,
               0F, 1F, 0F, 1F);
        } else if (entry.version < 0) {
          fallback(graphics, sampler, key, originX, originY, unitPixels);
        }
      }
    }
    if (settled) {
      // Tile x covers [x, x+1), so subtracting 0.5 measures the distance from each tile's centre
      // to the view centre.
      final double middleX = (view[0] + view[2]) / 2.0 / units - 0.5;
      final double middleY = (view[1] + view[3]) / 2.0 / units - 0.5;
      wanted.sort(Comparator.comparingDouble(key -> Math.hypot(key.x() - middleX, key.y() - middleY)));
      for (final @NotNull OverlayKey key : wanted) {
        // jobs counts renders still in flight from earlier frames too, so no more than MAX_JOBS
        // run at once.
        if (this.jobs >= MAX_JOBS) {
          break;
        }
        render(scene, key);
      }
    }
    trim();
  }

  void clear() {
    this.cache.values().forEach(this::release);
    this.cache.clear();
  }

  private void fallback(
      final @NotNull GuiGraphicsExtractor graphics,
      final @NotNull GpuSampler sampler,
      final @NotNull OverlayKey key,
      final double originX,
      final double originY,
      final double unitPixels) {
    for (int up = 1; up <= FALLBACK_LEVELS; up++) {
      // An arithmetic shift floors, so negative tiles map correctly: x = -3 with up = 1 gives
      // parent x = -2.
      final Entry parent = this.cache.get(new OverlayKey(key.level() - up, key.x() >> up, key.y() >> up));
      if (parent != null && parent.texture != null) {
        final float part = 1F / (1 << up);
        // This finds where the tile sits inside its ancestor. With x = 5 and up = 2, the parent x
        // is 1, the offset is 5 - 4 = 1, and u spans 0.25 to 0.5.
        final float u = (key.x() - ((key.x() >> up) << up)) * part;
        final float v = (key.y() - ((key.y() >> up) << up)) * part;
        blit(graphics, sampler, parent.texture, key, originX, originY, unitPixels,
             u, u + part, v, v + part);
        return;
      }
    }
    // With no ancestor texture, up to four children one level finer are drawn at their own
    // positions; bit 0 of child picks x and bit 1 picks y.
    for (int child = 0; child < 4; child++) {
      final @NotNull OverlayKey below = new OverlayKey(key.level() + 1, key.x() * 2 + (child & 1),
                                                       key.y() * 2 + (child >> 1));
      final Entry entry = this.cache.get(below);
      if (entry != null && entry.texture != null) {
        blit(graphics, sampler, entry.texture, below, originX, originY, unitPixels,
             0F, 1F, 0F, 1F);
      }
    }
  }

  private void blit(
      final @NotNull GuiGraphicsExtractor graphics,
      final @NotNull GpuSampler sampler,
      final @NotNull Texture texture,
      final @NotNull OverlayKey key,
      final double originX,
      final double originY,
      final double unitPixels,
      final float u0,
      final float u1,
      final float v0,
      final float v1) {
    final double units = Projection.tileUnits(key.level());
    final @NotNull Matrix3x2fStack pose = graphics.pose();
    pose.pushMatrix();
    pose.translate((float) (originX + key.x() * units * unitPixels),
                   (float) (originY + key.y() * units * unitPixels));
    // Textures are OverlayRaster.SIZE px square; this scales them to the tile's size on screen.
    pose.scale((float) (units * unitPixels / OverlayRaster.SIZE));
    graphics.blit(texture.view(), sampler, 0, 0, OverlayRaster.SIZE, OverlayRaster.SIZE, u0, u1, v0, v1);
    pose.popMatrix();
  }

  private void render(final @NotNull OverlayScene scene, final @NotNull OverlayKey key) {
    final Entry entry = this.cache.get(key);
    if (entry == null) {
      return;
    }
    // Set before launching so the next draw does not queue the same tile again.
    entry.rendering = true;
    this.jobs++;
    // The completion is posted to the client thread, so the cache and both counters change on that
    // thread only.
    CompletableFuture.supplyAsync(() -> OverlayRaster.render(scene, key), Util.backgroundExecutor())
                     .whenComplete((image, error) -> Minecraft.getInstance()
                                                              .execute(() -> rendered(scene, key, entry, image, error)));
  }

  private void rendered(
      final @NotNull OverlayScene scene,
      final OverlayKey key,
      final @NotNull Entry entry,
      final @Nullable NativeImage image,
      final @Nullable Throwable error) {
    // Every job, even a failed one, frees its slot here.
    this.jobs--;
    entry.rendering = false;
    if (error != null) {
      LOGGER.warn("TAERRA: could not draw markers for {}: {}", key, error.toString());
    }
    // The result is dropped if trim or clear replaced the entry, the scene left this space, or a
    // newer version is already stored. The image is then closed because nothing will upload it.
    if (this.cache.get(key) != entry || this.scene == null || !this.scene.sameSpace(scene)
        || entry.version > scene.version()) {
      if (image != null) {
        image.close();
      }
      return;
    }
    // If the image is null, the version is still recorded, so the tile waits for the next scene
    // version before it is retried.
    release(entry);
    entry.version = scene.version();
    if (image != null) {
      entry.texture = Texture.upload("TAERRA markers " + key, image);
      this.textures++;
    }
  }

  private void release(final @NotNull Entry entry) {
    if (entry.texture != null) {
      entry.texture.close();
      entry.texture = null;
      this.textures--;
    }
  }

  private void trim() {
    final @NotNull Iterator<Map.Entry<OverlayKey, Entry>> entries = this.cache.entrySet().iterator();
    while (entries.hasNext() && (this.textures > MAX_TEXTURES || this.cache.size() > MAX_ENTRIES)) {
      final Entry entry = entries.next().getValue();
      // Entries still rendering stay in the cache so that rendered's identity check still finds
      // them.
      if (entry.rendering) {
        continue;
      }
      release(entry);
      entries.remove();
    }
  }

  private static final class Entry {
    private @Nullable Texture texture;
    private long version = -1L;
    private boolean rendering;
  }
}
