// Stand-in for net.minecraft.client.resources.PlayerSkin (Minecraft 1.21.1): only the texture id.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
