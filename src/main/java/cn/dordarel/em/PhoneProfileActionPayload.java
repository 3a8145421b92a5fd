/*
 * Network payload carrying a nickname and optional avatar bytes under its own payload id. The
 * codec writes the nickname capped at 32 characters, then a VarInt byte count, then the raw bytes.
 * Decoding reads the same layout and caps the count at 1 MiB before allocating.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries a player's phone nickname and avatar PNG. */
public record PhoneProfileActionPayload(String nickname, byte[] avatarPng)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhoneProfileActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "em_electronics_mod", "phone_profile_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneProfileActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneProfileActionPayload::encode, PhoneProfileActionPayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // A null nickname is sent as empty, and both sides use the same 32-character limit.
        buffer.writeUtf(nickname == null ? "" : nickname, 32);
        // A null or empty avatar is sent with length 0, which decode turns back into null.
        int length = avatarPng == null ? 0 : avatarPng.length;
        buffer.writeVarInt(length);
        if (length > 0) buffer.writeBytes(avatarPng);
    }

    private static PhoneProfileActionPayload decode(RegistryFriendlyByteBuf buffer) {
        String nickname = buffer.readUtf(32);
        // The length is capped at 1,048,576 bytes before allocation, and a count of zero or less
        // yields a null avatar.
        int length = Math.min(buffer.readVarInt(), 1_048_576);
        byte[] avatar = null;
        if (length > 0) {
            avatar = new byte[length];
            buffer.readBytes(avatar);
        }
        return new PhoneProfileActionPayload(nickname, avatar);
    }

    @Override
    public CustomPacketPayload.Type<PhoneProfileActionPayload> type() {
        return TYPE;
    }
}
