// Stand-in server: a block type of the BLOCK registry, backed by a minecraft-server stub Block.
package standin.server.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.block.CraftBlockType;

public final class StandInBlockType extends CraftBlockType {
    private final NamespacedKey key;
    private final Block block;
    private final boolean air;
    private final boolean solid;
    private final boolean fluid;

    /** A block with only a default state; {@code fluid} also covers waterlogged plants. */
    StandInBlockType(String name, boolean air, boolean solid, boolean fluid, boolean invisible, int light) {
        this(NamespacedKey.minecraft(name), new Block(invisible ? RenderShape.INVISIBLE : RenderShape.MODEL, light,
                fluid ? FluidState.FLUID : FluidState.EMPTY), air, solid, fluid);
    }

    private StandInBlockType(NamespacedKey key, Block block, boolean air, boolean solid, boolean fluid) {
        super(block);
        this.key = key;
        this.block = block;
        this.air = air;
        this.solid = solid;
        this.fluid = fluid;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean isAir() {
        return air;
    }

    /** Material has only AIR in the stand-in; other blocks have no material. */
    @Override
    public Material asMaterial() {
        return air ? Material.AIR : null;
    }

    /** Whether the block stops movement (a full or partial solid block). */
    public boolean isSolid() {
        return solid;
    }

    /** Whether the block holds a fluid (water, lava, bubble column, waterlogged plants). */
    public boolean isFluid() {
        return fluid;
    }

    public Block handle() {
        return block;
    }

    public BlockState defaultState() {
        return block.defaultBlockState();
    }

    @Override
    public String toString() {
        return key.asString();
    }
}
