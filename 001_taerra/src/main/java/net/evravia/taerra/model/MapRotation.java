package net.evravia.taerra.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supported isometric tile orientations, in quarter turns.
 */
public enum MapRotation {
    /**
     * Keep constants in quarter-turn order, because ofIndex and fromIndex look up VALUES by
     * declaration position rather than by quarterTurns.
     */
    R0(0),
    R90(1),
    R180(2),
    R270(3);

    /** Number of supported isometric orientations. */
    public static final int COUNT = 4;

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final @NotNull MapRotation @NotNull [] VALUES = values();

    private final int quarterTurns;

    MapRotation(final int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /**
     * Gets a rotation from its index.
     *
     * @param index Non-negative rotation index.
     * @return Matching rotation or {@code null} when unsupported.
     */
    public static @Nullable MapRotation ofIndex(final int index) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : null;
    }

    /**
     * Gets a rotation from its index, falling back for invalid values.
     *
     * @param index Rotation index to resolve.
     * @param fallback Fallback rotation.
     * @return Matching rotation or fallback.
     */
    public static @NotNull MapRotation fromIndex(final int index, final @NotNull MapRotation fallback) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : fallback;
    }

    /**
     * Gets a rotation from its string form, falling back for invalid values.
     *
     * @param id String rotation ID.
     * @param fallback Fallback rotation.
     * @return Matching rotation or fallback.
     */
    public static @NotNull MapRotation fromId(final @Nullable String id, final @NotNull MapRotation fallback) {
        if (id == null) {
            return fallback;
        }

        try {
            // Parses the decimal form written by id(), so "2" gives R180. Out-of-range numbers
            // such as "4" or "-1" also give the fallback.
            return fromIndex(Integer.parseInt(id), fallback);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Gets the index for this rotation.
     *
     * @return Rotation index.
     */
    public int index() {
        return quarterTurns;
    }

    /**
     * Gets the string ID for this rotation.
     *
     * @return String rotation ID.
     */
    public @NotNull String id() {
        return Integer.toString(quarterTurns);
    }

    /**
     * Maps whole cells, not points. Using -x - 1 mirrors across the cell edge, so cell 0 becomes
     * -1 and no two cells collide. Example: R90 turns (3, 5) into (5, -4).
     */
    public long rotatedX(final long x, final long z) {
        return switch (quarterTurns) {
            case 1 -> z;
            case 2 -> -x - 1;
            case 3 -> -z - 1;
            default -> x;
        };
    }

    public long rotatedZ(final long x, final long z) {
        return switch (quarterTurns) {
            case 1 -> -x - 1;
            case 2 -> -z - 1;
            case 3 -> x;
            default -> z;
        };
    }

    /**
     * Here -x - 1 equals ~x, so it never overflows, even for Integer.MIN_VALUE.
     */
    public int rotatedX(final int x, final int z) {
        return switch (quarterTurns) {
            case 1 -> z;
            case 2 -> -x - 1;
            case 3 -> -z - 1;
            default -> x;
        };
    }

    public int rotatedZ(final int x, final int z) {
        return switch (quarterTurns) {
            case 1 -> -x - 1;
            case 2 -> -z - 1;
            case 3 -> x;
            default -> z;
        };
    }

    /**
     * worldX and worldZ invert rotatedX and rotatedZ. Example: for R90, (5, -4) maps back to (3,
     * 5).
     */
    public int worldX(final int rotatedX, final int rotatedZ) {
        return switch (quarterTurns) {
            case 1 -> -rotatedZ - 1;
            case 2 -> -rotatedX - 1;
            case 3 -> rotatedZ;
            default -> rotatedX;
        };
    }

    public int worldZ(final int rotatedX, final int rotatedZ) {
        return switch (quarterTurns) {
            case 1 -> rotatedX;
            case 2 -> -rotatedZ - 1;
            case 3 -> -rotatedX - 1;
            default -> rotatedZ;
        };
    }

    /**
     * Deltas have no -1 term, because the cell offset cancels out when two rotated cells are
     * subtracted.
     */
    public int worldDeltaX(final int rotatedDeltaX, final int rotatedDeltaZ) {
        return switch (quarterTurns) {
            case 1 -> -rotatedDeltaZ;
            case 2 -> -rotatedDeltaX;
            case 3 -> rotatedDeltaZ;
            default -> rotatedDeltaX;
        };
    }

    public int worldDeltaZ(final int rotatedDeltaX, final int rotatedDeltaZ) {
        return switch (quarterTurns) {
            case 1 -> rotatedDeltaX;
            case 2 -> -rotatedDeltaZ;
            case 3 -> -rotatedDeltaX;
            default -> rotatedDeltaZ;
        };
    }

    /**
     * Expects local values 0..15 inside a 16-wide chunk. Here 15 - v plays the role of -v - 1.
     * Example: R180 maps local (0, 3) to (15, 12).
     */
    public int localX(final int localRotatedX, final int localRotatedZ) {
        return switch (quarterTurns) {
            case 1 -> 15 - localRotatedZ;
            case 2 -> 15 - localRotatedX;
            case 3 -> localRotatedZ;
            default -> localRotatedX;
        };
    }

    public int localZ(final int localRotatedX, final int localRotatedZ) {
        return switch (quarterTurns) {
            case 1 -> localRotatedX;
            case 2 -> 15 - localRotatedZ;
            case 3 -> 15 - localRotatedX;
            default -> localRotatedZ;
        };
    }
}
