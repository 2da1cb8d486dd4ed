package net.evravia.taerra.rendering.source;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves region-file directories of worlds, below the world's path. */
public final class RegionDirectoryResolver {
  /**
   * Region files sit in this subfolder of the world path.
   */
  @NotNull private static final String REGION_FOLDER = "region";

  private RegionDirectoryResolver() {}

  /** The (possibly non-existing) region directory of a world. */
  public static @NotNull Path resolveRegionDirectory(final @NotNull World world) {
    // This is pure path arithmetic; the filesystem is not touched.
    return world.getWorldPath().resolve(REGION_FOLDER);
  }

  /** The existing region directory of a world, or {@code null} for worlds without region files. */
  public static @Nullable Path resolveExistingRegionDirectory(final @NotNull World world) {
    final var regionDirectory = resolveRegionDirectory(world);
    // Only a directory counts, so a plain file with that name also gives null.
    return Files.isDirectory(regionDirectory) ? regionDirectory : null;
  }
}
