// Stand-in for net.minecraft.world.level.block.RenderShape (Minecraft 1.21.1).
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
