// Stand-in for Minecraft's ObjectInfo (an object shown inline in text): what Component.object needs.
package net.minecraft.network.chat.contents.objects;

/** An inline object in text; stand-in renderers show its description. */
public interface ObjectInfo {
    String description();
}
