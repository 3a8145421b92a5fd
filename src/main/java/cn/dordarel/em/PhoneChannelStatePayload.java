/*
 * Server-to-client record carrying a channel name, a sender name and a message. It is registered
 * under the phone_channel_state id and serialized as three length-capped UTF strings.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneChannelStatePayload(String channel, String sender, String message) implements CustomPacketPayload {
    public static final Type<PhoneChannelStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_channel_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChannelStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChannelStatePayload::encode, PhoneChannelStatePayload::decode);

    /**
     * The field order here must match decode. writeUtf rejects a string longer than its cap (32,
     * 32, 180) instead of truncating it.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(channel, 32);
        buffer.writeUtf(sender, 32);
        buffer.writeUtf(message, 180);
    }

    /**
     * Reads the fields in the same order with the same caps, so an over-long string on the wire
     * fails decoding.
     */
    private static PhoneChannelStatePayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChannelStatePayload(buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(180));
    }

    @Override
    public Type<PhoneChannelStatePayload> type() {
        return TYPE;
    }
}
