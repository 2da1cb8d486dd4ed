// Stand-in for Minecraft's Timelines: the timeline keys TAERRA's mod looks up.
package net.minecraft.world.timeline;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the built-in timelines. */
public final class Timelines {
    public static final ResourceKey<ResourceKey.Registry<Timeline>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("timeline"));
    public static final ResourceKey<Timeline> OVERWORLD_DAY =
            ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld_day"));
    /** The standard day: 24000 ticks. */
    public static final Timeline DAY = new Timeline(24000);

    private Timelines() {
    }
}
