// Stand-in for Minecraft's level render state: what a level frame's submitters read (the camera).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;
}
