// Stand-in server: a world's vanilla border, a square around a centre; at its maximum size unless set.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public final class StandInWorldBorder implements WorldBorder {
    /** Vanilla's largest border: 2 x 29999984 blocks. */
    public static final double MAX_SIZE = 59999968;

    private final World world;
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double size = MAX_SIZE;

    StandInWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        // Out-of-range sizes are clamped into 1..MAX_SIZE here, whereas Paper rejects them with an
        // IllegalArgumentException.
        this.size = Math.clamp(size, 1, MAX_SIZE);
    }

    @Override
    public double getMaxSize() {
        return MAX_SIZE;
    }

    @Override
    public boolean isInside(Location location) {
        double half = size / 2;
        return (location.getWorld() == null || location.getWorld() == world)
                && Math.abs(location.getX() - centerX) < half && Math.abs(location.getZ() - centerZ) < half;
    }
}
