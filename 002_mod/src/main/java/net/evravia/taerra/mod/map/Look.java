package net.evravia.taerra.mod.map;

/** The shades a map depiction paints its fills, ground and walls with. */
record Look(int fill, int hoverFill, int ground, int wall, int wallLine) {
    /**
     * Shared instances; records are immutable, so one palette can serve every caller.
     */
    static final Look COLOR = new Look(31, 87, 20, 41, 89);
    static final Look GRAY = new Look(56, 115, 41, 71, 153);
}
