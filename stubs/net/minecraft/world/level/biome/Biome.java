// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.21.1).
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }
    public float getBaseTemperature() { return temperature; }
}
