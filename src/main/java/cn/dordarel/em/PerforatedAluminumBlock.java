package cn.dordarel.em;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Perforated aluminium sheet. The holes show what lies behind, so it does not occlude. */
final class PerforatedAluminumBlock extends Block {
    PerforatedAluminumBlock() {
        super(Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(1.5F, 6.0F)
                .sound(SoundType.METAL).noOcclusion());
    }
}
