// Stand-in for Minecraft's DimensionType: only the timelines a dimension runs.
package net.minecraft.world.level.dimension;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.timeline.Timeline;

public record DimensionType(List<Holder<Timeline>> timelines) {
}
