// Stand-in for Bukkit's Color: an immutable RGB colour; only the members TAERRA calls.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /** From 0xRRGGBB; anything above the low 24 bits is rejected. */
    public static Color fromRGB(int rgb) {
        if (rgb >>> 24 != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        }
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && rgb == that.rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + String.format("%06X", rgb) + "]";
    }
}
