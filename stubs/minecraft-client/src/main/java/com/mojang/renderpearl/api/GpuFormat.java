// Stand-in for renderpearl's GpuFormat: the texture formats the mod names.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM
}
