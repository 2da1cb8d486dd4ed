package net.evravia.taerra.web.player;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.imageio.ImageIO;

import net.evravia.taerra.util.ImageUtils;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derives player-head avatars from skin textures for the web map.
 * <p>
 * Skins are fetched from the official texture host and reduced server-side to the 8x8 head,
 * so the browser never downloads skins. Faces are cached by texture path; misses are
 * negative-cached too.
 */
public final class PlayerAvatars {

    /**
     * Skin texture host allow-list; also guards against server-side requests to arbitrary hosts.
     */
    private static final String TEXTURE_HOST = "textures.minecraft.net";
    /**
     * Bounds both the connect phase and each whole request, so a cache miss can block its caller
     * for several seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * Negative-cache marker for missing or unusable skins.
     */
    private static final byte[] MISSING = new byte[0];

    private final @NotNull HttpClient http;
    private final @NotNull Cache<String, byte[]> faces;

    public PlayerAvatars() {
        http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Misses are cached as well, so a failing texture path is fetched at most once per ten
        // minutes while its entry stays cached.
        faces = Caffeine.newBuilder().maximumSize(1024).expireAfterWrite(Duration.ofMinutes(10)).build();
    }

    /**
     * Crops the head layer from a skin: the 8x8 face at (8, 8), made opaque, plus the hat overlay at
     * (40, 8), which is drawn on top for 64x64 skins and for legacy skins whose overlay area
     * contains transparent pixels.
     */
    static @NotNull BufferedImage face(final @NotNull BufferedImage skin) {
        final BufferedImage head = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                head.setRGB(x, y, skin.getRGB(8 + x, 8 + y) | 0xFF000000);

        // A legacy 64x32 skin whose overlay area is fully opaque gets no hat. Drawing it would
        // cover the face completely.
        if (skin.getHeight() == 64 || hasTransparentHat(skin)) {
            final Graphics2D g = head.createGraphics();
            // drawImage blends by alpha, so transparent hat pixels leave the face pixels below
            // them visible.
            g.drawImage(skin.getSubimage(40, 8, 8, 8), 0, 0, null);
            g.dispose();
        }
        return head;
    }

    /**
     * Checks the overlay area of a skin (x 32..64, y 0..32) for any pixel with alpha below 128.
     */
    private static boolean hasTransparentHat(final @NotNull BufferedImage skin) {
        for (int y = 0; y < 32; y++)
            for (int x = 32; x < 64; x++)
                if (((skin.getRGB(x, y) >>> 24) & 0xFF) < 128) return true;
        return false;
    }

    /**
     * The player's skin texture URL, or {@code null} for players without a skin.
     */
    public static @Nullable String skin(final @NotNull Player player) {
        final URL url = player.getPlayerProfile().getTextures().getSkin();
        return url == null ? null : url.toString();
    }

    /**
     * The player's head PNG, or {@code null} for players without a skin.
     */
    public byte @Nullable [] png(final @NotNull Player player) {
        final String url = skin(player);
        return url == null ? null : png(url);
    }

    /**
     * The head PNG for the given skin texture URL, or {@code null} when it cannot be produced.
     */
    public byte @Nullable [] png(final @NotNull String skinUrl) {
        final URI texture;
        try {
            texture = URI.create(skinUrl);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
        // Only the path is carried into fetch(), which always prepends TEXTURE_HOST. A URL with
        // another host, or no host at all, returns null before any request is made.
        if (!TEXTURE_HOST.equals(texture.getHost())) return null;
        // Keyed by the path, so identical skins are deduplicated and changed ones miss.
        final byte[] png = faces.get(texture.getPath(), this::fetch);
        return png == MISSING ? null : png;
    }

    private byte @NotNull [] fetch(final @NotNull String path) {
        try {
            final HttpResponse<byte[]> response = http.send(
                    HttpRequest.newBuilder(URI.create("https://" + TEXTURE_HOST + path)).timeout(TIMEOUT).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) return MISSING;

            final BufferedImage skin = ImageIO.read(new ByteArrayInputStream(response.body()));
            // Only 64x32 and 64x64 skins pass. face() reads pixels up to x 63 and y 31, which both
            // sizes contain.
            if (skin == null || skin.getWidth() != 64 || (skin.getHeight() != 32 && skin.getHeight() != 64))
                return MISSING;

            return ImageUtils.encodePNG(face(skin));
        } catch (final IOException ignored) {
            return MISSING;
        } catch (final InterruptedException ignored) {
            // Restores the interrupt flag that was cleared when the exception was thrown.
            Thread.currentThread().interrupt();
            return MISSING;
        }
    }
}
