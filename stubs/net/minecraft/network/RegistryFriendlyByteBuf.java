// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft 1.21.1).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Takes no RegistryAccess, unlike Minecraft's constructor, and offers no registryAccess().
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
