/*
 * Server-to-client AirDrop packet: with offer true it carries the sender's name, the file name and
 * the image, and with offer false it carries the peer name and a reason text. Fields are written
 * in the order offer, sender, fileName, reason, then image length and bytes, and decode reads them
 * back in that order.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneAirDropStatePayload(boolean offer, String sender, String fileName, byte[] png, String reason)
        implements CustomPacketPayload {
    public static final Type<PhoneAirDropStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_airdrop_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneAirDropStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneAirDropStatePayload::encode, PhoneAirDropStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(offer);
        // Nulls are sent as empty strings, so decoded strings are never null.
        buf.writeUtf(sender == null ? "" : sender, 32);
        buf.writeUtf(fileName == null ? "" : fileName, 96);
        buf.writeUtf(reason == null ? "" : reason, 96);
        int size = png == null ? 0 : png.length;
        buf.writeVarInt(size);
        if (size > 0) buf.writeBytes(png);
    }

    private static PhoneAirDropStatePayload decode(RegistryFriendlyByteBuf buf) {
        boolean offer = buf.readBoolean();
        String sender = buf.readUtf(32);
        String fileName = buf.readUtf(96);
        String reason = buf.readUtf(96);
        // The length is capped at 1048576 before allocating; a length of zero decodes as a null
        // image.
        int length = Math.min(buf.readVarInt(), 1048576);
        byte[] png = null;
        if (length > 0) { png = new byte[length]; buf.readBytes(png); }
        return new PhoneAirDropStatePayload(offer, sender, fileName, png, reason);
    }

    @Override public Type<PhoneAirDropStatePayload> type() { return TYPE; }
}
