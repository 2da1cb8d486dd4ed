// Stand-in for Minecraft's SoundManager: the stand-in client plays no sound.
package net.minecraft.client.sounds;

/** Silent sound manager (Minecraft.getSoundManager returns it). */
public class SoundManager {
}
