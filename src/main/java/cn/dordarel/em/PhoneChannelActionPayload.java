/*
 * Network payload carrying a channel name and a message. The stream codec writes channel and then
 * message as length-capped UTF strings, and decode reads them in the same order with the same
 * caps, so the two methods must change together. TYPE identifies this payload by its namespaced
 * path.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client request carrying a message for a phone channel. */
public record PhoneChannelActionPayload(String channel, String message)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PhoneChannelActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "em_electronics_mod", "phone_channel_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChannelActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChannelActionPayload::encode, PhoneChannelActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // The caps are 32 and 180 characters. A longer string fails to encode, and a longer
        // incoming string fails to decode.
        buffer.writeUtf(channel, 32);
        buffer.writeUtf(message, 180);
    }

    private static PhoneChannelActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChannelActionPayload(buffer.readUtf(32), buffer.readUtf(180));
    }

    @Override
    public CustomPacketPayload.Type<PhoneChannelActionPayload> type() {
        return TYPE;
    }
}
