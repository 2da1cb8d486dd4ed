// Stand-in for Fabric's LevelRenderContext: what level render event listeners get.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** The frame's level state (camera), a camera-relative pose stack and the collector for submissions. */
public interface LevelRenderContext {
    LevelRenderState levelState();

    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();

    static LevelRenderContext of(final LevelRenderState state, final PoseStack pose, final SubmitNodeCollector collector) {
        return new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public PoseStack poseStack() {
                return pose;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }
        };
    }
}
