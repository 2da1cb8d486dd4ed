// Stand-in for Minecraft's ResourceKey: a registry entry's namespaced id, e.g. "minecraft:plains".
package net.minecraft.resources;

public record ResourceKey<T>(String location) {
}
