// Stand-in for Minecraft's BeaconRenderer: a submitted beacon beam is reported as a text line.
package net.minecraft.client.renderer.blockentity;

import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    /**
     * Unlike Minecraft, which draws the beam, this stub reports a text line, ignoring texture,
     * scale and animationTime.
     */
    public static void submitBeaconBeam(final PoseStack pose, final SubmitNodeCollector collector,
                                        final Identifier texture, final float scale, final float animationTime,
                                        final int bottom, final int height, final int color, final float beamRadius,
                                        final float glowRadius) {
        Vector3f at = pose.transform(0.5F, bottom, 0.5F);
        collector.report(String.format(Locale.ROOT,
                "[level] beacon beam at %.2f %.2f %.2f height %d color #%08X radius %.2f glow %.2f",
                at.x, at.y, at.z, height, color, beamRadius, glowRadius));
    }
}
