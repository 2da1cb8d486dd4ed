// Stand-in for Minecraft's FogData: the fog distances the mod reads from the camera state.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float renderDistanceStart = 192;
    public float renderDistanceEnd = 208;
}
