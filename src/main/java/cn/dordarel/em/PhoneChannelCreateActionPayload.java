/*
 * Network payload carrying only a channel name. Its codec writes and reads that name as one UTF
 * string capped at 32 characters, so encode and decode must keep the same cap. TYPE gives this
 * payload its own namespaced id, separate from the message action payload.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request to create a phone channel. */
public record PhoneChannelCreateActionPayload(String channel)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PhoneChannelCreateActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "em_electronics_mod", "phone_channel_create_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChannelCreateActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChannelCreateActionPayload::encode, PhoneChannelCreateActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // The 32-character cap matches the channel field of the other channel payloads, and a
        // longer name fails to encode.
        buffer.writeUtf(channel, 32);
    }

    private static PhoneChannelCreateActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChannelCreateActionPayload(buffer.readUtf(32));
    }

    @Override
    public CustomPacketPayload.Type<PhoneChannelCreateActionPayload> type() {
        return TYPE;
    }
}
