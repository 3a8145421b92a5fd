// Stand-in for net.minecraft.world.level.storage.LevelResource (Minecraft 1.21.1).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
