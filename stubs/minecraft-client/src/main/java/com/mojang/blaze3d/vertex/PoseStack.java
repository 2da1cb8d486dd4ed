// Stand-in for Blaze3D's PoseStack: a stack of 4x4 transforms (JOML) for level-space submissions.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public void translate(final double x, final double y, final double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(final float x, final float y, final float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void translate(final Vec3 offset) {
        translate(offset.x, offset.y, offset.z);
    }

    public void scale(final float x, final float y, final float z) {
        Pose top = poses.peek();
        top.pose.scale(x, y, z);
        // Minecraft leaves the normal matrix alone for a uniform scale, flipping signs only. This
        // stub always applies the reciprocals, so normals grow or shrink.
        if (x != 0 && y != 0 && z != 0) {
            top.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public void mulPose(final Quaternionfc rotation) {
        Pose top = poses.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void rotate(final Quaternionfc rotation) {
        mulPose(rotation);
    }

    /** Where the current transform puts a local point. */
    public Vector3f transform(final float x, final float y, final float z) {
        return poses.peek().pose.transformPosition(new Vector3f(x, y, z));
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(final Matrix4f pose, final Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }
    }
}
