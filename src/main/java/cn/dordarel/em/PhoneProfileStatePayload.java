/*
 * Wire form of one player's phone profile: name, nickname and an optional avatar byte array. It is
 * written as two length-capped UTF strings, a VarInt byte count, and then the raw bytes.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneProfileStatePayload(String name, String nickname, byte[] avatarPng)
        implements CustomPacketPayload {
    public static final Type<PhoneProfileStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_profile_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneProfileStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneProfileStatePayload::encode, PhoneProfileStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // Null strings are sent as empty strings, so a decoded payload never has null name or
        // nickname.
        buffer.writeUtf(name == null ? "" : name, 32);
        buffer.writeUtf(nickname == null ? "" : nickname, 32);
        int length = avatarPng == null ? 0 : avatarPng.length;
        // A zero count stands for "no avatar". An empty array and null both decode back to null.
        buffer.writeVarInt(length);
        if (length > 0) buffer.writeBytes(avatarPng);
    }

    private static PhoneProfileStatePayload decode(RegistryFriendlyByteBuf buffer) {
        String name = buffer.readUtf(32);
        String nickname = buffer.readUtf(32);
        // Caps the allocation at 1 MiB whatever count the sender claims.
        int length = Math.min(buffer.readVarInt(), 1024 * 1024);
        byte[] avatar = null;
        if (length > 0) {
            avatar = new byte[length];
            buffer.readBytes(avatar);
        }
        return new PhoneProfileStatePayload(name, nickname, avatar);
    }

    @Override
    public Type<PhoneProfileStatePayload> type() {
        return TYPE;
    }
}
