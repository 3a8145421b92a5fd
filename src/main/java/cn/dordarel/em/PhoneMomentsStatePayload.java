/*
 * Carries one moments post's state (kind, post id, author, text, optional PNG image, timestamp,
 * likers string) between sides as a custom payload. The codec writes the fields in a fixed order
 * and decode reads them back in exactly that order, with null strings sent as empty text and a
 * null image sent as length zero.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneMomentsStatePayload(int kind, int postId, String author, String text, byte[] png, long time,
        String likers) implements CustomPacketPayload {
    public static final Type<PhoneMomentsStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "em_electronics_mod", "phone_moments_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneMomentsStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (p, buf) -> p.encode(buf),
                    buf -> decode(buf));

    /**
     * Time is written before likers, and decode must keep this same order or every later field is
     * misread.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(kind);
        buf.writeVarInt(postId);
        buf.writeUtf(author == null ? "" : author, 32);
        buf.writeUtf(text == null ? "" : text, 320);
        buf.writeLong(time);
        buf.writeUtf(likers == null ? "" : likers, 700);
        // The image goes out as a length prefix then raw bytes; null and empty both become zero
        // and decode back as a null array.
        int n = png == null ? 0 : png.length;
        buf.writeVarInt(n);
        if (n > 0) buf.writeBytes(png);
    }

    private static PhoneMomentsStatePayload decode(RegistryFriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        int postId = buf.readVarInt();
        String author = buf.readUtf(32);
        String text = buf.readUtf(320);
        long time = buf.readLong();
        String likers = buf.readUtf(700);
        // The declared image length is capped at 262144 bytes before the array is allocated.
        int n = Math.min(buf.readVarInt(), 262144);
        byte[] png = null;
        if (n > 0) {
            png = new byte[n];
            buf.readBytes(png);
        }
        return new PhoneMomentsStatePayload(kind, postId, author, text, png, time, likers);
    }

    @Override
    public Type<PhoneMomentsStatePayload> type() {
        return TYPE;
    }
}
