// Stand-in for Bukkit's Vector: a mutable 3D vector, equal by value; only the members TAERRA calls.
package org.bukkit.util;

import java.util.Objects;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        // Compares exactly; Bukkit's equals treats components within a tiny epsilon as equal.
        return other instanceof Vector vector && Double.compare(x, vector.x) == 0 && Double.compare(y, vector.y) == 0
                && Double.compare(z, vector.z) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
