// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.21.1).
package net.minecraft.world.level.material;

// The stand-in world holds no fluids, so every block state answers this empty one.
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() { }
    public boolean isEmpty() { return true; }
}
