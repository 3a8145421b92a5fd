/*
 * Server-to-client delivery of a sticker: a group flag, channel, sender name, sticker id and image
 * bytes. Each string is written with a 32-character limit, with null becoming empty, and the image
 * as a varint length followed by raw bytes. decode reads the fields back in the same order.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneStickerStatePayload(
        boolean group,
        String channel,
        String sender,
        String stickerId,
        byte[] png
) implements CustomPacketPayload {
    public static final Type<PhoneStickerStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_sticker_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneStickerStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneStickerStatePayload::encode, PhoneStickerStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(group);
        buffer.writeUtf(channel == null ? "" : channel, 32);
        buffer.writeUtf(sender == null ? "" : sender, 32);
        buffer.writeUtf(stickerId == null ? "" : stickerId, 32);
        // A null image goes out as length zero, and decode turns a zero or negative length back
        // into a null png, so receivers must handle a null png.
        int length = png == null ? 0 : png.length;
        buffer.writeVarInt(length);
        if (length > 0) {
            buffer.writeBytes(png);
        }
    }

    private static PhoneStickerStatePayload decode(RegistryFriendlyByteBuf buffer) {
        boolean group = buffer.readBoolean();
        String channel = buffer.readUtf(32);
        String sender = buffer.readUtf(32);
        String id = buffer.readUtf(32);
        // Caps the allocation at 1,048,576 bytes, whatever length is claimed.
        int length = Math.min(buffer.readVarInt(), 1024 * 1024);
        byte[] png = null;
        if (length > 0) {
            png = new byte[length];
            buffer.readBytes(png);
        }
        return new PhoneStickerStatePayload(group, channel, sender, id, png);
    }

    @Override
    public Type<PhoneStickerStatePayload> type() {
        return TYPE;
    }
}
