// Stand-in for renderpearl's GpuSampler: only the filter mode matters to the Java2D drawing.
package com.mojang.renderpearl.api.textures;

public final class GpuSampler {
    private final FilterMode filter;

    public GpuSampler(final FilterMode filter) {
        this.filter = filter;
    }

    public FilterMode filter() {
        return filter;
    }
}
