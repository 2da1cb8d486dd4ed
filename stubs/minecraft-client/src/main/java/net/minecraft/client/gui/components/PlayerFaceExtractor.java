// Stand-in for Minecraft's PlayerFaceExtractor: draws a skin's face (and hat layer) as a square;
// without a loaded skin texture a plain stand-in face is drawn.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(final GuiGraphicsExtractor graphics, final PlayerSkin skin, final int x,
                                          final int y, final int size) {
        extractRenderState(graphics, skin, x, y, size, -1);
    }

    /**
     * The color argument is ignored in this stub, while Minecraft tints the face and hat with it.
     */
    public static void extractRenderState(final GuiGraphicsExtractor graphics, final PlayerSkin skin, final int x,
                                          final int y, final int size, final int color) {
        GpuTextureView view = skin == null ? null : TextureManager.getInstance().getTextureView(skin.texture());
        if (view == null) {
            int s = Math.max(1, size / 8);
            graphics.fill(x, y, x + size, y + size, 0xFFB4835F);
            graphics.fill(x, y, x + size, y + size / 4, 0xFF3B2A1A);
            graphics.fill(x + s, y + size / 2, x + 2 * s, y + size / 2 + s, 0xFFFFFFFF);
            graphics.fill(x + 2 * s, y + size / 2, x + 3 * s, y + size / 2 + s, 0xFF4A3AA0);
            graphics.fill(x + size - 3 * s, y + size / 2, x + size - 2 * s, y + size / 2 + s, 0xFF4A3AA0);
            graphics.fill(x + size - 2 * s, y + size / 2, x + size - s, y + size / 2 + s, 0xFFFFFFFF);
            graphics.fill(x + 3 * s, y + size - 2 * s, x + size - 3 * s, y + size - s, 0xFF6B4430);
            return;
        }
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        float h = view.getHeight(0) >= 64 ? 64F : 32F;
        graphics.blit(view, sampler, x, y, x + size, y + size, 8 / 64F, 16 / 64F, 8 / h, 16 / h);
        graphics.blit(view, sampler, x, y, x + size, y + size, 40 / 64F, 48 / 64F, 8 / h, 16 / h);
    }
}
