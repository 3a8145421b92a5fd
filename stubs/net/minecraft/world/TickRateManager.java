// Stand-in for net.minecraft.world.TickRateManager (Minecraft 1.21.1).
package net.minecraft.world;

public class TickRateManager {
    public boolean runsNormally() { return true; }
}
