/*
 * Client-to-server packet carrying a mode, a target name, a file name and raw image bytes, written
 * and read by a codec in that fixed field order. encode and decode must stay mirrored, because the
 * buffer holds no field tags.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Serverbound AirDrop signal. Empty target sets reception mode; non-empty target
 * plus PNG offers a photo directly to that nearby player.
 */
public record PhoneAirDropActionPayload(int mode, String target, String fileName, byte[] png)
        implements CustomPacketPayload {
    public static final Type<PhoneAirDropActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_airdrop_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneAirDropActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneAirDropActionPayload::encode, PhoneAirDropActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(mode);
        // Null strings go out as empty ones, which the server handles as no target; 32 and 96 are
        // the maximum lengths the reader accepts.
        buf.writeUtf(target == null ? "" : target, 32);
        buf.writeUtf(fileName == null ? "" : fileName, 96);
        int size = png == null ? 0 : png.length;
        buf.writeVarInt(size);
        if (size > 0) buf.writeBytes(png);
    }

    private static PhoneAirDropActionPayload decode(RegistryFriendlyByteBuf buf) {
        int mode = buf.readVarInt();
        String target = buf.readUtf(32);
        String name = buf.readUtf(96);
        // The declared length is capped at 1048576 before an array is allocated; a length of zero
        // leaves png null.
        int length = Math.min(buf.readVarInt(), 1048576);
        byte[] png = null;
        if (length > 0) { png = new byte[length]; buf.readBytes(png); }
        return new PhoneAirDropActionPayload(mode, target, name, png);
    }

    @Override public Type<PhoneAirDropActionPayload> type() { return TYPE; }
}
