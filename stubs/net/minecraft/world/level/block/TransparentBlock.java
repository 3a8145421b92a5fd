// Stand-in for net.minecraft.world.level.block.TransparentBlock (Minecraft 1.21.1).
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    /**
     * Extends Block directly, while the game's class extends HalfTransparentBlock.
     */
    public TransparentBlock(Properties properties) { super(properties); }
}
