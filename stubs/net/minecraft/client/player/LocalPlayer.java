// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.21.1): the player the client plays as; shows its messages.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    // Chat and system lines shown.
    public final List<Component> chat = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override public boolean isLocalPlayer() { return true; }
    @Override public void displayClientMessage(Component message, boolean actionBar) { if (!actionBar) chat.add(message); }

    public void setGameMode(GameType type) { gameType = type; }
    public void setPermissionLevel(int level) { permissionLevel = level; }

    // No physics: the player stays where it is put and stands on whatever collision shape is just below its feet.
    @Override public void tick() {
        super.tick();
        setOnGround(!level().noCollision(this, getBoundingBox().move(0, -0.03, 0)));
    }
}
