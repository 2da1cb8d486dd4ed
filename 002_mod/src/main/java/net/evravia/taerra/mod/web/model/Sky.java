package net.evravia.taerra.mod.web.model;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The state of the sky clock.
 *
 * @param phase
 *            the current sky phase
 * @param progress
 *            how far the phase has played
 * @param time
 *            the clock time in ticks
 * @param day
 *            the clock day
 * @param advancing
 *            whether the clock moves
 * @param weather
 *            the weather state
 */
public record Sky(String phase, double progress, int time, int day, boolean advancing, String weather) {

    /**
     * @return the clock time as HH:MM, with tick 0 at 06:00
     */
    public @NotNull String clock() {
        // A day is 24000 ticks at 1000 ticks per hour. Adding 6000 puts tick 0 at 06:00, so time
        // 18000 wraps to 00:00.
        int skewed = (this.time + 6000) % 24000;
        // The tick remainder in the hour is scaled to minutes: 1500 becomes 7500, which reads
        // "07:30".
        return "%02d:%02d".formatted(skewed / 1000, skewed % 1000 * 60 / 1000);
    }

    /**
     * @return the translated phase name
     */
    public @NotNull Component phaseName() {
        return Component.translatable("taerra.sky." + this.phase);
    }

    /**
     * @return phase, weather, clock and day, plus a marker while the clock
     *         stands still; clear weather is left out
     */
    public @NotNull Component describe() {
        @NotNull
        Component separator = Component.literal(" · ");
        @NotNull
        MutableComponent text = this.phaseName().copy();
        // Clear weather is left out, so the text shows weather only when it is not clear.
        if (!"clear".equals(this.weather)) {
            text.append(separator).append(Component.translatable("taerra.minimap.weather." + this.weather));
        }
        text.append(separator).append(this.clock()).append(separator)
                .append(Component.translatable("taerra.minimap.day", this.day));
        // The stopped marker is appended last, after the day.
        if (!this.advancing) {
            text.append(separator).append(Component.translatable("taerra.sky.stopped"));
        }
        return text;
    }
}
