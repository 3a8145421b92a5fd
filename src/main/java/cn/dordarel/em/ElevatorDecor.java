/*
 * Packs the decor style of every cabin module into one int, with two bits per module at ordinal*2
 * occupying bits 0 to 9. Bits 10 and 11 flag the glass style for the wall and the door. Style 0 is
 * the default, styles 1 to 3 pick the module's light, dark or warm block, and style 4 is glass.
 * unpackStyles and packedStyles convert between the packed int and an NBT tag keyed by module key.
 */
package cn.dordarel.em;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class ElevatorDecor {
    enum Module {
        WALL("wall", Blocks.SMOOTH_QUARTZ, Blocks.POLISHED_DEEPSLATE, Blocks.STRIPPED_SPRUCE_WOOD),
        DOOR("door", Blocks.IRON_BLOCK, Blocks.GRAY_CONCRETE, Blocks.WAXED_CUT_COPPER),
        PANEL("panel", Blocks.SMOOTH_QUARTZ, Blocks.BLACK_CONCRETE, Blocks.WAXED_CUT_COPPER),
        FLOOR("floor", Blocks.POLISHED_ANDESITE, Blocks.POLISHED_DEEPSLATE, Blocks.SPRUCE_PLANKS),
        CEILING("ceiling", Blocks.SMOOTH_QUARTZ, Blocks.GRAY_CONCRETE, Blocks.BIRCH_PLANKS);
        final String key;
        private final List<Block> finishes;
        Module(String key, Block light, Block dark, Block warm) {
            this.key = key; finishes = List.of(light, dark, warm);
        }
        /** Block used for the style; the default style 0 and the glass style have none. */
        BlockState finish(int style) {
            // Styles 1 to 3 index the finishes list at style - 1.
            return style == 0 || style == GLASS ? null : finishes.get(style - 1).defaultBlockState();
        }
    }
    static final List<Module> MODULES = List.of(Module.values());
    /** Glass style, only offered for modules that have a glass bit. */
    static final int GLASS = 4;
    private static final int GLASS_WALL_BIT = 1 << 10, GLASS_DOOR_BIT = 1 << 11;
    /**
     * Every module offers styles 0 to 3, and modules with a glass bit add style 4.
     */
    static int styleCount(Module module) { return glassBit(module) == 0 ? 4 : 5; }
    private static int glassBit(Module module) {
        return switch (module) {
            case WALL -> GLASS_WALL_BIT;
            case DOOR -> GLASS_DOOR_BIT;
            default -> 0;
        };
    }
    static CompoundTag unpackStyles(int packed) {
        CompoundTag tag = new CompoundTag();
        for (var module : MODULES) {
            int style = style(packed, module);
            // Default styles are omitted, and a missing key reads back as 0 in packedStyles.
            if (style != 0) tag.putByte(module.key, (byte) style);
        }
        return tag;
    }
    static int packedStyles(CompoundTag tag) {
        int packed = 0;
        for (var module : MODULES) {
            int style = tag.getByte(module.key);
            // Negative or out-of-range bytes are skipped, leaving that module at 0, so glass (4)
            // is accepted only for modules with five styles.
            if (style >= 0 && style < styleCount(module)) packed = withStyle(packed, module, style);
        }
        return packed;
    }
    static int style(int packed, Module module) {
        // The glass bit overrides the two-bit field; for example, DOOR with bit 11 set reads as 4
        // whatever bits 2 to 3 hold.
        return (packed & glassBit(module)) != 0 ? GLASS : packed >>> module.ordinal() * 2 & 3;
    }
    static int withStyle(int packed, Module module, int style) {
        int offset = module.ordinal() * 2, bit = glassBit(module);
        // Clears both the two-bit field and the glass bit, then sets one of them, and glass leaves
        // the field at 0. Example: FLOOR (ordinal 3) with style 3 sets 3 << 6 = 192.
        return packed & ~(3 << offset | bit) | (style == GLASS ? bit : style << offset);
    }
    /**
     * True only when no bit above bit 11 is set.
     */
    static boolean valid(int packed) { return packed >>> 12 == 0; }
    private ElevatorDecor() {}
}
