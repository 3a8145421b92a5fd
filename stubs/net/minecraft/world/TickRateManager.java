// Stand-in for net.minecraft.world.TickRateManager (Minecraft 1.21.1).
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;

    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean isFrozen() { return frozen; }
    public boolean runsNormally() { return !frozen; }
}
