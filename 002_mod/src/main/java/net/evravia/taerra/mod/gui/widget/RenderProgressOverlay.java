/*
 * Turns a progress snapshot into a centred title, an optional bar with a whole-number percentage,
 * a detail line and, while tiles are being drawn, an estimate of the time left. An active render
 * job takes priority. Without one, any queued or in-flight changes show a title and a count with
 * no bar. With neither, or with a null snapshot, nothing is drawn. The detail line moves 8 pixels
 * lower when the bar is shown.
 */
package net.evravia.taerra.mod.gui.widget;

import java.util.function.Function;

import net.evravia.taerra.mod.web.model.Progress;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Draws the render progress: render jobs with a bar, otherwise pending changes. */
public final class RenderProgressOverlay {

  private static final Identifier BAR_BACKGROUND =
      Identifier.withDefaultNamespace("boss_bar/white_background");
  private static final Identifier BAR_PROGRESS =
      Identifier.withDefaultNamespace("boss_bar/white_progress");
  private static final int BAR_WIDTH = 182;

  private RenderProgressOverlay() {}

  /** Draws centered at {@code top}; draws nothing when idle. */
  public static void draw(
      final @NotNull GuiGraphicsExtractor graphics,
      final @NotNull Font font,
      final @Nullable Progress progress,
      final @NotNull Function<String, Component> worldName,
      final int middle,
      final int top) {
    if (progress == null) {
      return;
    }
    final Progress.@Nullable Render render = progress.render();
    // Summing as long keeps two large counts from overflowing.
    final long pending = (long) progress.queued() + progress.inFlight();
    final @Nullable Component title;
    final @Nullable Component detail;
    final @Nullable Component remaining;
    // A negative percent means no bar is drawn.
    final double percent;
    if (render != null) {
      // Clamping keeps the filled part of the bar within 0 to 182 pixels.
      percent = Math.clamp(render.percent(), 0.0, 100.0);
      title =
          Component.translatable(
              render.kind().equals("area") ? "taerra.render.area" : "taerra.render.full",
              worldName.apply(render.world()));
      // While scanning, a total of zero regions shows a starting message instead of a count.
      if (render.phase().equals("scanning")) {
        detail =
            render.totalRegions() > 0
                ? Component.translatable(
                    "taerra.render.scanning", render.scannedRegions(), render.totalRegions())
                : Component.translatable("taerra.render.starting");
        remaining = null;
      } else {
        detail =
            Component.translatable(
                "taerra.render.drawing", render.completedTiles(), render.totalTiles());
        // No time estimate is shown when the job reports none.
        remaining = render.remainingMillis() == null ? null : remaining(render.remainingMillis());
      }
    } else if (pending > 0) {
      percent = -1;
      title = Component.translatable("taerra.render.updating");
      detail = Component.translatable("taerra.render.changes", pending);
      remaining = null;
    } else {
      return;
    }
    graphics.centeredText(font, title, middle, top + 4, 0xFFFFFFFF);
    int below = top + 15;
    if (percent >= 0) {
      // Example: a middle of 200 gives left = 200 - 91 = 109.
      final int left = middle - BAR_WIDTH / 2;
      graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACKGROUND, left, below, BAR_WIDTH, 5);
      // The full sprite is used as the source and cropped to the filled width. At 37.5 percent
      // that is round(68.25) = 68 pixels.
      graphics.blitSprite(
          RenderPipelines.GUI_TEXTURED,
          BAR_PROGRESS,
          BAR_WIDTH,
          5,
          0,
          0,
          left,
          below,
          (int) Math.round(BAR_WIDTH * percent / 100),
          5);
      // The percentage is rounded down, so 99.9 shows as 99.
      graphics.text(font, (int) Math.floor(percent) + "%", left + BAR_WIDTH + 4, below - 2, 0xFFFFFFFF, true);
      below += 8;
    }
    graphics.centeredText(font, detail, middle, below, 0xFFA0A0A0);
    if (remaining != null) {
      graphics.centeredText(font, remaining, middle, below + 10, 0xFFA0A0A0);
    }
  }

  /** Formats the remaining time in whole minutes, or hours and minutes from an hour on. */
  private static @NotNull Component remaining(final long millis) {
    // Rounds to the nearest minute and shows at least 1, so 30000 ms shows 1 minute. For example,
    // 3690000 ms is 61.5 minutes, which rounds to 62 and displays as 1 hour 2 minutes.
    final long minutes = Math.max(1, Math.round(millis / 60000.0));
    return minutes < 60
        ? Component.translatable("taerra.render.remaining.minutes", minutes)
        : Component.translatable(
            "taerra.render.remaining.hours", minutes / 60, minutes % 60);
  }
}
