// Stand-in for Minecraft's CameraRenderState: camera position, orientation and fog for a level frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public FogData fogData = new FogData();
    public boolean initialized;
}
