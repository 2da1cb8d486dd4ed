// Stand-in for Minecraft's Timelines: the keys of the built-in timelines TAERRA looks for.
package net.minecraft.world.timeline;

import net.minecraft.resources.ResourceKey;

public final class Timelines {
    public static final ResourceKey<Timeline> OVERWORLD_DAY = new ResourceKey<>("minecraft:overworld_day");

    private Timelines() {
    }
}
