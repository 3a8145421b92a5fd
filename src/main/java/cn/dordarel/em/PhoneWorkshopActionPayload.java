/*
 * Client-to-server workshop request: an action word plus an app name and description, sent as
 * three length-capped UTF strings.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server trims these further, to 24 code points for the name and 90 for the description,
 * before storing anything.
 */
public record PhoneWorkshopActionPayload(String action, String name, String description) implements CustomPacketPayload {
    public static final Type<PhoneWorkshopActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_workshop_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneWorkshopActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneWorkshopActionPayload::encode, PhoneWorkshopActionPayload::decode);

    /**
     * Field order and the caps 16, 32 and 120 must match decode, or the stream is misread; a
     * string over its cap fails to encode or decode instead of being cut.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(action, 16);
        buffer.writeUtf(name, 32);
        buffer.writeUtf(description, 120);
    }

    private static PhoneWorkshopActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneWorkshopActionPayload(buffer.readUtf(16), buffer.readUtf(32), buffer.readUtf(120));
    }

    @Override
    public Type<PhoneWorkshopActionPayload> type() {
        return TYPE;
    }
}
