/*
 * Server-to-client message that carries a command number and a shared browser address, written as
 * a varint followed by a string of at most 512 characters.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneSharedBrowserStatePayload(int command, String url) implements CustomPacketPayload {
    public static final Type<PhoneSharedBrowserStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "shared_browser_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneSharedBrowserStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneSharedBrowserStatePayload::encode, PhoneSharedBrowserStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(command);
        // A null address is written as empty, so the decoded record always has a non-null url.
        buffer.writeUtf(url == null ? "" : url, 512);
    }

    private static PhoneSharedBrowserStatePayload decode(RegistryFriendlyByteBuf buffer) {
        int command = buffer.readVarInt();
        // The limit matches encode; Minecraft's readUtf fails on a longer incoming string instead
        // of truncating it.
        String url = buffer.readUtf(512);
        return new PhoneSharedBrowserStatePayload(command, url);
    }

    @Override
    public Type<PhoneSharedBrowserStatePayload> type() {
        return TYPE;
    }
}
