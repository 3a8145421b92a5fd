// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.21.1).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public record Message(Component text, boolean actionBar) {
    }

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    // Chat, system and action-bar messages, in order; the client playing as this player shows them.
    public final List<Message> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); this.server = server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }
    @Override public void sendSystemMessage(Component message) { messages.add(new Message(message, false)); }
    /**
     * Reads the key GameType, and a missing key gives index 0, whereas the real player reads
     * playerGameType and only when present.
     */
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.readAdditionalSaveData(tag); setGameMode(GameType.values()[tag.getInt("GameType")]); }

    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayfly = getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        // Spectators are not set flying here, unlike the real game modes, which make a spectator
        // fly.
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }

    // Counts teleports: the client playing as this player takes the server position only after one.
    public int teleports;
    @Override public void teleportTo(double x, double y, double z) { teleports++; super.teleportTo(x, y, z); }
}
