package net.evravia.taerra.rendering.color;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.world.level.DryFoliageColor;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reconstructs Minecraft's biome colormaps from fitted surfaces.
 *
 * <p>The grass, foliage and dry foliage colormaps are rebuilt from polynomial
 * coefficients in a bundled resource and handed to {@code GrassColor},
 * {@code FoliageColor} and {@code DryFoliageColor} as {@code int[65536]} pixel
 * grids.
 */
public final class Colormaps {
    /** The fitted coefficients. */
    @NotNull
    private static final String RESOURCE_PATH = "/colormaps.json";

    /** The colormap resolution along each axis. */
    private static final int SIZE = 256;

    /** The model's basis size. */
    private static final int TERMS = 6;

    private Colormaps() {}

    /**
     * Fills the biome color sampler maps from the fitted surfaces; a failure is
     * logged.
     *
     * @param logger the plugin logger
     */
    public static void load(@NotNull final Logger logger) {
        // RuntimeException is caught as well, covering a missing colormap or a wrong coefficient
        // count. Colormaps run in order, so one that was already initialized stays applied when a
        // later one fails.
        try {
            @NotNull Map<String, Map<String, double[]>> colormaps = read();
            init(colormaps, "grass", GrassColor::init);
            init(colormaps, "foliage", FoliageColor::init);
            init(colormaps, "dry_foliage", DryFoliageColor::init);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Failed to load biome colormaps: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the coefficients: colormap -> channel -> the six basis weights in
     * the term order {@code [1, y, y^2, x, x*y, x^2]}.
     */
    @NotNull
    static Map<String, Map<String, double[]>> read() throws IOException {
        try (@Nullable InputStream input = Colormaps.class.getResourceAsStream(RESOURCE_PATH)) {
            if (input == null) {
                throw new IOException("Colormap resource not found: " + RESOURCE_PATH);
            }
            return new ObjectMapper().readValue(input, new TypeReference<Map<String, Map<String, double[]>>>() {});
        }
    }

    private static void init(
            @NotNull final Map<String, Map<String, double[]>> colormaps,
            @NotNull final String name,
            @NotNull final Consumer<int[]> init) {
        @Nullable Map<String, double[]> coefficients = colormaps.get(name);
        if (coefficients == null) {
            // Thrown rather than skipped, so load logs it and the remaining colormaps are not
            // initialized.
            throw new IllegalStateException("/colormaps.json has no " + name + " colormap");
        }
        init.accept(pixels(coefficients));
    }

    /**
     * Evaluates a fitted surface over the whole colormap.
     *
     * <p>The column gives {@code x} and the row gives {@code y}, both scaled to
     * {@code [0, 1]}.
     */
    static int @NotNull [] pixels(@NotNull final Map<String, double[]> coefficients) {
        double @NotNull [] red = channel(coefficients, "red");
        double @NotNull [] green = channel(coefficients, "green");
        double @NotNull [] blue = channel(coefficients, "blue");

        // 256 * 256 = 65536 pixels, stored row-major: pixel (column, row) is at row * 256 +
        // column.
        int @NotNull [] pixels = new int[SIZE * SIZE];
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // Dividing by 255 maps column 0 to exactly 0.0 and column 255 to exactly 1.0.
                double x = column / 255.0;
                double y = row / 255.0;
                pixels[row * SIZE + column] =
                        0xFF00_0000 | evaluate(red, x, y) << 16 | evaluate(green, x, y) << 8 | evaluate(blue, x, y);
            }
        }
        return pixels;
    }

    private static double @NotNull [] channel(
            @NotNull final Map<String, double[]> coefficients, @NotNull final String channel) {
        double @Nullable [] values = coefficients.get(channel);
        // Exactly six weights are required, one per basis term; any other count is rejected.
        if (values == null || values.length != TERMS) {
            throw new IllegalStateException("A colormap needs " + TERMS + " " + channel + " coefficients");
        }
        return values;
    }

    /** Evaluates one channel of the fitted surface at ({@code x}, {@code y}), clamped to {@code [0, 255]}. */
    private static int evaluate(final double @NotNull [] c, final double x, final double y) {
        // At x = y = 0 only c[0] counts. At x = y = 1 the value is the sum of all six weights.
        double value = c[0] + c[1] * y + c[2] * y * y + c[3] * x + c[4] * x * y + c[5] * x * x;
        // Math.round gives a long, and Math.clamp brings it back into an int channel: 300.4
        // becomes 255 and -3.2 becomes 0.
        return Math.clamp(Math.round(value), 0, 255);
    }
}
