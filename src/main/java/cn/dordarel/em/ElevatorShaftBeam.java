package cn.dordarel.em;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Steel beam for dressing elevator shafts; a plain decorative block without a block entity. */
final class ElevatorShaftBeam extends Block {
    ElevatorShaftBeam() {
        super(Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F).sound(SoundType.METAL));
    }
}
