// Stand-in for Bukkit's Material: only the constants TAERRA names (blocks are looked up as BlockType).
package org.bukkit;

public enum Material {
    AIR
}
