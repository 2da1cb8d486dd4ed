// Stand-in for renderpearl's sampler cache: hands out shared samplers by filter mode.
package com.mojang.renderpearl.api.textures;

import java.util.EnumMap;
import java.util.Map;

public final class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamped = new EnumMap<>(FilterMode.class);

    public synchronized GpuSampler getClampToEdge(final FilterMode filter) {
        return clamped.computeIfAbsent(filter, f -> new GpuSampler(f));
    }
}
