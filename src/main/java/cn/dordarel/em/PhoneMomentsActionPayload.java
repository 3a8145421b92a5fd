/*
 * Carries a single Moments request from client to server. The op code picks the action, and
 * postId, text and the optional PNG bytes are filled in as that action needs.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Moments client->server action: publish a post (0), request the feed (1) or toggle a like (2).
 */
public record PhoneMomentsActionPayload(int op, int postId, String text, byte[] png)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhoneMomentsActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod",
                    "phone_moments_action"));
    /**
     * Encoding writes from the instance and decoding rebuilds a new record. The two must read and
     * write the fields in the same order: op, postId, text, then a length-prefixed image.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneMomentsActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneMomentsActionPayload::encode, PhoneMomentsActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(op);
        buf.writeVarInt(postId);
        // A null text is sent as an empty string. Both sides cap it at 320 chars.
        buf.writeUtf(text == null ? "" : text, 320);
        // A zero length means no image, so both null and an empty array arrive as a null png.
        int length = png == null ? 0 : png.length;
        buf.writeVarInt(length);
        if (length > 0) {
            buf.writeBytes(png);
        }
    }

    private static PhoneMomentsActionPayload decode(RegistryFriendlyByteBuf buf) {
        int op = buf.readVarInt(), postId = buf.readVarInt();
        String text = buf.readUtf(320);
        // The length read is capped at 262144 before any array is allocated.
        int length = Math.min(buf.readVarInt(), 262144);
        byte[] png = null;
        if (length > 0) {
            png = new byte[length];
            buf.readBytes(png);
        }
        return new PhoneMomentsActionPayload(op, postId, text, png);
    }

    @Override
    public CustomPacketPayload.Type<PhoneMomentsActionPayload> type() {
        return TYPE;
    }
}
