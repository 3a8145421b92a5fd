/*
 * Network payload for one phone game action. It carries an action name, a game name and a target,
 * each a length-limited string, plus four integer arguments whose meaning depends on the action.
 * encode and decode must read and write the fields in the same order with the same limits, or the
 * stream desyncs. STREAM_CODEC binds the two and TYPE gives the channel id under the mod's
 * namespace.
 */
package cn.dordarel.em;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneGameActionPayload(String action, String game, String target, int a,
                                     int b, int c, int d)
        implements CustomPacketPayload {
    public static final Type<PhoneGameActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_game_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneGameActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(PhoneGameActionPayload::encode, PhoneGameActionPayload::decode);

    /**
     * The limits are 16, 16 and 160 characters; writeUtf and readUtf reject longer strings.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(action, 16);
        buffer.writeUtf(game, 16);
        buffer.writeUtf(target, 160);
        buffer.writeVarInt(a);
        buffer.writeVarInt(b);
        buffer.writeVarInt(c);
        buffer.writeVarInt(d);
    }

    private static PhoneGameActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneGameActionPayload(buffer.readUtf(16), buffer.readUtf(16),
                buffer.readUtf(160), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<PhoneGameActionPayload> type() {
        return TYPE;
    }
}
