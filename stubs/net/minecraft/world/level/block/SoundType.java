// Stand-in for net.minecraft.world.level.block.SoundType (Minecraft 1.21.1).
package net.minecraft.world.level.block;

// Sounds are not played by the stand-in; a sound type is only its name.
public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"), METAL = new SoundType("metal"), GLASS = new SoundType("glass"),
            WOOL = new SoundType("wool"), BASALT = new SoundType("basalt"), DEEPSLATE = new SoundType("deepslate");
}
