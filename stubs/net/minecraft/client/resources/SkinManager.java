// Stand-in for net.minecraft.client.resources.SkinManager (Minecraft 1.21.1): every player gets the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private static final PlayerSkin DEFAULT = new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    public PlayerSkin getInsecureSkin(GameProfile profile) { return DEFAULT; }
}
