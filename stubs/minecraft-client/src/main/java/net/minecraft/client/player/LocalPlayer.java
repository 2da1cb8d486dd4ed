// Stand-in for Minecraft's LocalPlayer: the client's own player, only what TAERRA's mod calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The local player: position and rotation (this tick and last tick, for interpolation), uuid, name
 * and level. The client moves it with {@link #moveTo}; overlay messages print to stdout as
 * {@code [overlay] text}.
 */
public class LocalPlayer {
    private final UUID uuid;
    private final String name;
    private volatile ClientLevel level;
    private double x, y, z;
    private double xo, yo, zo;
    private float yRot, xRot;
    private float yRotO, xRotO;

    public LocalPlayer(final UUID uuid, final String name, final ClientLevel level) {
        this.uuid = uuid;
        this.name = name;
        this.level = level;
    }

    /** Starts a tick: the current position and rotation become the previous ones. */
    public synchronized void startTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Sets position and rotation (yaw: 0 = south, 90 = west, 180 = north; pitch: down positive). */
    public synchronized void moveTo(final double x, final double y, final double z, final float yRot, final float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves without interpolation: previous and current position both become this. */
    public synchronized void teleport(final double x, final double y, final double z, final float yRot, final float xRot) {
        moveTo(x, y, z, yRot, xRot);
        startTick();
    }

    public void setLevel(final ClientLevel level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public synchronized double getX() {
        return x;
    }

    public synchronized double getZ() {
        return z;
    }

    public synchronized Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The position interpolated between the last tick and this one. */
    public synchronized Vec3 getPosition(final float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public synchronized BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    public synchronized float getYRot() {
        return yRot;
    }

    public synchronized float getXRot() {
        return xRot;
    }

    /** The yaw interpolated between the last tick and this one. */
    public synchronized float getViewYRot(final float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    public synchronized float getViewXRot(final float partialTick) {
        return xRotO + (xRot - xRotO) * partialTick;
    }

    /** Shows a message above the hotbar; printed as {@code [overlay] text}. */
    public void sendOverlayMessage(final Component message) {
        net.minecraft.client.Minecraft.getInstance().gui.setOverlayMessage(message, false);
    }
}
