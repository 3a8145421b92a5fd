/*
 * Client-to-server message for the shared browser, carrying an integer command and a URL of up to
 * 512 characters. Its TYPE and STREAM_CODEC are what a payload registrar needs to send and receive
 * it.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneSharedBrowserActionPayload(int command, String url) implements CustomPacketPayload {
    public static final Type<PhoneSharedBrowserActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "shared_browser_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneSharedBrowserActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneSharedBrowserActionPayload::encode, PhoneSharedBrowserActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(command);
        // A null URL is sent as an empty string, so the decoded record never holds null.
        buffer.writeUtf(url == null ? "" : url, 512);
    }

    private static PhoneSharedBrowserActionPayload decode(RegistryFriendlyByteBuf buffer) {
        int command = buffer.readVarInt();
        // Fields are read back in the same order they are written: command first, then URL.
        String url = buffer.readUtf(512);
        return new PhoneSharedBrowserActionPayload(command, url);
    }

    @Override
    public Type<PhoneSharedBrowserActionPayload> type() {
        return TYPE;
    }
}
