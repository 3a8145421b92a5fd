/*
 * Network payload that carries one phone game update: event and game labels, a player, a board
 * string, turn and side numbers, and a message. The stream codec writes the fields in declaration
 * order and reads them back in that same order. Any field that is added or reordered must change
 * encode and decode together.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneGameStatePayload(
        String event,
        String game,
        String player,
        String board,
        int turn,
        int side,
        String message
) implements CustomPacketPayload {
    public static final Type<PhoneGameStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_game_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneGameStatePayload> STREAM_CODEC = StreamCodec.ofMember(PhoneGameStatePayload::encode, PhoneGameStatePayload::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        // Each string has a length cap. The same caps are passed to readUtf in decode, so both
        // sides agree on the limits.
        buffer.writeUtf(this.event, 16);
        buffer.writeUtf(this.game, 16);
        buffer.writeUtf(this.player, 32);
        buffer.writeUtf(this.board, 512);
        buffer.writeVarInt(this.turn);
        buffer.writeVarInt(this.side);
        buffer.writeUtf(this.message, 96);
    }

    private static PhoneGameStatePayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneGameStatePayload(
                buffer.readUtf(16),
                buffer.readUtf(16),
                buffer.readUtf(32),
                buffer.readUtf(512),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(96)
        );
    }

    @Override
    public Type<PhoneGameStatePayload> type() {
        return TYPE;
    }
}
