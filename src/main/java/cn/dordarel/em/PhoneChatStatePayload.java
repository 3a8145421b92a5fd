/*
 * Server-to-client record delivering one direct message together with the sender's name. It is
 * encoded under phone_chat_state as two capped UTF strings.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneChatStatePayload(String sender, String message) implements CustomPacketPayload {
    public static final Type<PhoneChatStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_chat_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChatStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChatStatePayload::encode, PhoneChatStatePayload::decode);

    /**
     * The caps are 32 for the sender and 180 for the message, and decode reads the same fields in
     * the same order.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(sender, 32);
        buffer.writeUtf(message, 180);
    }

    private static PhoneChatStatePayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChatStatePayload(buffer.readUtf(32), buffer.readUtf(180));
    }

    @Override
    public Type<PhoneChatStatePayload> type() {
        return TYPE;
    }
}
