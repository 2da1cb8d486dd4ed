// Stand-in for Minecraft's DataVersion: the numeric version stamped into saved chunks.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}
