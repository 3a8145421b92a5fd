/*
 * Network payload pairing a channel name with the name of its creator. The codec writes channel
 * and then creator, each as a UTF string capped at 32 characters, and decode reads them back in
 * that same order with the same caps. TYPE gives this payload its own namespaced id.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Created state of one phone channel together with its creator. */
public record PhoneChannelCreatedStatePayload(String channel, String creator)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PhoneChannelCreatedStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "em_electronics_mod", "phone_channel_created_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChannelCreatedStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChannelCreatedStatePayload::encode, PhoneChannelCreatedStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(channel, 32);
        // The write order must match the read order in decode, because the two fields share a type
        // and cap and a swap would go undetected.
        buffer.writeUtf(creator, 32);
    }

    private static PhoneChannelCreatedStatePayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChannelCreatedStatePayload(buffer.readUtf(32), buffer.readUtf(32));
    }

    @Override
    public CustomPacketPayload.Type<PhoneChannelCreatedStatePayload> type() {
        return TYPE;
    }
}
