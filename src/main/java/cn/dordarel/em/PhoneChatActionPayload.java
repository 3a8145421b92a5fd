/*
 * Client-to-server request to send a direct phone message, holding the target player name and the
 * message text. It is encoded under the phone_chat_action id as two capped UTF strings.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneChatActionPayload(String target, String message) implements CustomPacketPayload {
    public static final Type<PhoneChatActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_chat_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneChatActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneChatActionPayload::encode, PhoneChatActionPayload::decode);

    /**
     * The target is capped at 32 and the message at 180 on both write and read, and decode must
     * mirror this order.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(target, 32);
        buffer.writeUtf(message, 180);
    }

    private static PhoneChatActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneChatActionPayload(buffer.readUtf(32), buffer.readUtf(180));
    }

    @Override
    public Type<PhoneChatActionPayload> type() {
        return TYPE;
    }
}
