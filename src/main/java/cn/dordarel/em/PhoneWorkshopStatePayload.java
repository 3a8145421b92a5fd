/*
 * Server-to-client workshop snapshot holding the whole app list as one string: apps are split by
 * '|', and each app's name, description and author are split by '~'.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneWorkshopStatePayload(String encodedApps) implements CustomPacketPayload {
    public static final Type<PhoneWorkshopStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_workshop_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneWorkshopStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneWorkshopStatePayload::encode, PhoneWorkshopStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // Writer and reader share the 8192 cap, and a longer string fails instead of being cut.
        // The publish limits keep the content to at most 4511 code points: 32 apps of 140, plus 31
        // separators.
        buffer.writeUtf(encodedApps, 8192);
    }

    private static PhoneWorkshopStatePayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneWorkshopStatePayload(buffer.readUtf(8192));
    }

    @Override
    public Type<PhoneWorkshopStatePayload> type() {
        return TYPE;
    }
}
