// Stand-in for Minecraft's WorldVersion: only the data version TAERRA reads.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public record WorldVersion(DataVersion dataVersion) {
}
