// Stand-in for renderpearl's FilterMode: how a sampled texture is scaled.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST
}
