// Stand-in for Minecraft's SubmitNodeCollector: level-render submissions are not drawn; each one is
// reported as a text line to the line consumer the client passes.
package net.minecraft.client.renderer;

import java.util.Locale;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class SubmitNodeCollector {
    private final Consumer<String> out;

    public SubmitNodeCollector(final Consumer<String> out) {
        this.out = out;
    }

    /** Reports one submission line. */
    public void report(final String line) {
        out.accept(line);
    }

    public void submitText(final PoseStack pose, final float x, final float y, final FormattedCharSequence text,
                           final boolean dropShadow, final Font.DisplayMode mode, final int light, final int color,
                           final int backgroundColor, final int outlineColor) {
        Vector3f at = pose.transform(x, y, 0);
        report(String.format(Locale.ROOT, "[level] text \"%s\" at %.2f %.2f %.2f color #%08X", text.toPlainString(),
                at.x, at.y, at.z, color));
    }
}
