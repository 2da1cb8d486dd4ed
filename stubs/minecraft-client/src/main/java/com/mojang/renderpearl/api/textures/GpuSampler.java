// Stand-in for renderpearl's GpuSampler: only the filter mode matters to the Java2D drawing.
package com.mojang.renderpearl.api.textures;

public final class GpuSampler {
    private final FilterMode filter;
    private final boolean clampToEdge;

    public GpuSampler(final FilterMode filter, final boolean clampToEdge) {
        this.filter = filter;
        this.clampToEdge = clampToEdge;
    }

    public FilterMode filter() {
        return filter;
    }

    public boolean clampToEdge() {
        return clampToEdge;
    }
}
