// Stand-in for Minecraft's WorldClock: a registry entry naming one clock; its state lives in a ClockInstance.
package net.minecraft.world.clock;

public final class WorldClock {
}
