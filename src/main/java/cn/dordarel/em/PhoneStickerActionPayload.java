/*
 * Client-to-server request to send a sticker image either to a group target or to one named
 * player. Strings are written with a 64-character limit, then the image is written as a varint
 * length followed by raw bytes.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneStickerActionPayload(
        boolean group,
        String target,
        String stickerId,
        byte[] png
) implements CustomPacketPayload {
    public static final Type<PhoneStickerActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_sticker_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneStickerActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneStickerActionPayload::encode, PhoneStickerActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(group);
        buffer.writeUtf(target == null ? "" : target, 64);
        buffer.writeUtf(stickerId == null ? "" : stickerId, 64);
        // A null image is sent as length zero and decodes back to null rather than to an empty
        // array.
        int length = png == null ? 0 : png.length;
        buffer.writeVarInt(length);
        if (length > 0) {
            buffer.writeBytes(png);
        }
    }

    private static PhoneStickerActionPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean group = buffer.readBoolean();
        String target = buffer.readUtf(64);
        String id = buffer.readUtf(64);
        // The length is capped at 1 MiB before the array is allocated, so a claimed 2,000,000
        // allocates 1,048,576 bytes; a zero or negative length leaves png null.
        int length = Math.min(buffer.readVarInt(), 1024 * 1024);
        byte[] png = null;
        if (length > 0) {
            png = new byte[length];
            buffer.readBytes(png);
        }
        return new PhoneStickerActionPayload(group, target, id, png);
    }

    @Override
    public Type<PhoneStickerActionPayload> type() {
        return TYPE;
    }
}
