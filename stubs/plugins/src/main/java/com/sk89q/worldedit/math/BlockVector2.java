// Stand-in for WorldEdit's BlockVector2: an immutable block column (x and z), as used for polygon points.
package com.sk89q.worldedit.math;

public record BlockVector2(int x, int z) {
}
