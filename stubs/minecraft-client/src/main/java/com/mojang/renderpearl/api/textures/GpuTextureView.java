// Stand-in for renderpearl's GpuTextureView: a handle on a whole GpuTexture.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(final GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    /**
     * Unlike a real view, no base mip level is added.
     */
    public int getHeight(final int mipLevel) {
        return texture.getHeight(mipLevel);
    }

    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }
}
