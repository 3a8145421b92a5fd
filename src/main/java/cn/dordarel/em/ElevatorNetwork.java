/*
 * Defines the custom packets that carry elevator actions between client and server, and registers
 * their handlers. Each payload gets an id under the mod namespace and a stream codec whose reads
 * mirror its writes field by field. There are four server-bound payloads (Use, Save, Bind,
 * DecorSave). Their handlers first require a ServerPlayer sender, then hand the data to
 * ElevatorCabin, ElevatorConsole or ElevatorLinker. The four client-bound payloads (Setup,
 * DecorMenu, SaveResult, BindMenu) go straight to ElevatorClient. Stop lists share one wire layout
 * through writeStops and readStops.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class ElevatorNetwork {
    /**
     * Builds the payload id "em_electronics_mod:elevator_<name>", so "use" becomes elevator_use.
     * Each payload needs a distinct name.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "elevator_" + name));
    }

    /**
     * Layout: a varint count, then per stop a fixed 4-byte height and a name of at most 40
     * characters. readStops must consume exactly this sequence.
     */
    private static void writeStops(RegistryFriendlyByteBuf buffer, List<ElevatorStops.Stop> stops) {
        buffer.writeVarInt(stops.size());
        for (ElevatorStops.Stop stop : stops) {
            buffer.writeInt(stop.y());
            buffer.writeUtf(stop.name(), 40);
        }
    }

    private static List<ElevatorStops.Stop> readStops(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked before the list is allocated, so a negative or oversized count
        // fails the decode instead of reserving a huge list.
        if (size < 0 || size > ElevatorStops.LIMIT) {
            throw new IllegalArgumentException("Invalid elevator stop count");
        }
        List<ElevatorStops.Stop> result = new ArrayList<>(size);
        // Every entry is still read even after one is found bad, so the buffer stays aligned for
        // the fields after the list, such as BindMenu's suggestedY.
        boolean valid = true;
        for (int i = 0; i < size; i++) {
            int y = buffer.readInt();
            String name = ElevatorStops.cleanName(buffer.readUtf(40));
            // An entry is bad if its cleaned name is blank or if ElevatorStops.at already finds
            // its height among earlier entries. For example, heights 64, 64 fail on the second
            // entry.
            valid &= !name.isBlank() && ElevatorStops.at(result, y) == null;
            result.add(new ElevatorStops.Stop(y, name));
        }
        // Sorting gives receivers stops in ascending height regardless of the sender's order.
        result.sort(Comparator.comparingInt(ElevatorStops.Stop::y));
        // A single bad entry empties the whole list rather than throwing. A valid list is returned
        // unmodifiable.
        return valid ? List.copyOf(result) : List.of();
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("5");
        registrar.playToServer(Use.TYPE, Use.CODEC, (payload, context) -> {
            // Spectators and dead players are ignored.
            if (!(context.player() instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive()) {
                return;
            }
            // The server recomputes what the player is aiming at and acts only when the cabin id,
            // tile, panel flag and key all match what the client sent; any mismatch is dropped
            // silently.
            ElevatorCabin.Target target = ElevatorCabin.target(player);
            if (target != null
                    && target.cabin().getId() == payload.cabin()
                    && target.tile() == payload.tile()
                    && target.panel() == payload.panel()
                    && target.key() == payload.key()) {
                target.cabin().useTarget(player, target);
            }
        }).playToServer(Save.TYPE, Save.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                ElevatorConsole.save(player, payload);
            }
        }).playToServer(Bind.TYPE, Bind.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                ElevatorLinker.bind(player, payload.pos(), payload.y());
            }
        }).playToServer(DecorSave.TYPE, DecorSave.CODEC, (payload, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The entity is looked up by its numeric network id and then checked against the UUID.
            // A matching number on a different entity therefore does not get the decor.
            Entity entity = player.serverLevel().getEntity(payload.cabin());
            if (entity instanceof ElevatorCabin cabin && cabin.getUUID().equals(payload.identity())) {
                cabin.applyDecor(player, payload.styles());
            }
        }).playToClient(Setup.TYPE, Setup.CODEC, (payload, context) -> ElevatorClient.setup(payload))
                .playToClient(DecorMenu.TYPE, DecorMenu.CODEC, (payload, context) -> ElevatorClient.decorate(payload))
                .playToClient(SaveResult.TYPE, SaveResult.CODEC, (payload, context) -> ElevatorClient.saveResult(payload))
                .playToClient(BindMenu.TYPE, BindMenu.CODEC, (payload, context) -> ElevatorClient.bind(payload));
    }

    /**
     * cabin is the entity's network id. key is either a stop height or one of ElevatorPanel's
     * OPEN/CLOSE codes near Integer.MIN_VALUE. It is therefore sent as a fixed int rather than a
     * varint.
     */
    record Use(int cabin, int tile, boolean panel, int key) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Use> TYPE = id("use");
        static final StreamCodec<RegistryFriendlyByteBuf, Use> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeVarInt(payload.cabin);
            buffer.writeVarInt(payload.tile);
            buffer.writeBoolean(payload.panel);
            buffer.writeInt(payload.key);
        }, buffer -> new Use(buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readInt()));

        @Override
        public CustomPacketPayload.Type<Use> type() {
            return TYPE;
        }
    }

    record Setup(BlockPos pos, BlockPos start, boolean installed, Direction facing, BlockPos point,
                 List<Integer> markedHeights, List<ElevatorStops.Stop> stops) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Setup> TYPE = id("setup");
        static final StreamCodec<RegistryFriendlyByteBuf, Setup> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeBlockPos(payload.pos);
            // start and point are optional: a presence flag is written, followed by the position
            // only when it is non-null. The decoder reads them the same way.
            buffer.writeBoolean(payload.start != null);
            if (payload.start != null) {
                buffer.writeBlockPos(payload.start);
            }
            buffer.writeBoolean(payload.installed);
            // Facing is sent as its horizontal data value. The decoder takes it modulo 4, so any
            // byte maps to a horizontal direction; for example, 6 reads as 2.
            buffer.writeByte(payload.facing.get2DDataValue());
            buffer.writeBoolean(payload.point != null);
            if (payload.point != null) {
                buffer.writeBlockPos(payload.point);
            }
            buffer.writeVarInt(payload.markedHeights.size());
            for (int y : payload.markedHeights) {
                buffer.writeInt(y);
            }
            writeStops(buffer, payload.stops);
        }, buffer -> {
            BlockPos pos = buffer.readBlockPos();
            BlockPos start = buffer.readBoolean() ? buffer.readBlockPos() : null;
            boolean installed = buffer.readBoolean();
            Direction facing = Direction.from2DDataValue(buffer.readUnsignedByte() % 4);
            BlockPos point = buffer.readBoolean() ? buffer.readBlockPos() : null;
            // Marked heights are capped by the same ElevatorStops.LIMIT as stops, and the check
            // runs before allocation.
            int size = buffer.readVarInt();
            if (size < 0 || size > ElevatorStops.LIMIT) {
                throw new IllegalArgumentException("Invalid elevator mark count");
            }
            List<Integer> markedHeights = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                markedHeights.add(buffer.readInt());
            }
            // Argument order here follows the write order; reordering either side corrupts every
            // later field.
            return new Setup(pos, start, installed, facing, point, List.copyOf(markedHeights), readStops(buffer));
        });

        @Override
        public CustomPacketPayload.Type<Setup> type() {
            return TYPE;
        }
    }

    record Save(BlockPos pos, BlockPos start, Direction facing, List<ElevatorStops.Stop> stops)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Save> TYPE = id("save");
        static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeBlockPos(payload.pos);
            // Unlike Setup, start has no presence flag here, so a Save must always carry a
            // non-null start.
            buffer.writeBlockPos(payload.start);
            buffer.writeByte(payload.facing.get2DDataValue());
            writeStops(buffer, payload.stops);
        }, buffer -> new Save(buffer.readBlockPos(), buffer.readBlockPos(),
                Direction.from2DDataValue(buffer.readUnsignedByte() % 4), readStops(buffer)));

        @Override
        public CustomPacketPayload.Type<Save> type() {
            return TYPE;
        }
    }

    record SaveResult(BlockPos pos, boolean saved, Component message) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<SaveResult> TYPE = id("save_result");
        static final StreamCodec<RegistryFriendlyByteBuf, SaveResult> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeBlockPos(payload.pos);
            buffer.writeBoolean(payload.saved);
            // The chat component uses the registry-aware component codec, which is why this codec
            // works on RegistryFriendlyByteBuf.
            ComponentSerialization.STREAM_CODEC.encode(buffer, payload.message);
        }, buffer -> new SaveResult(buffer.readBlockPos(), buffer.readBoolean(),
                ComponentSerialization.STREAM_CODEC.decode(buffer)));

        @Override
        public CustomPacketPayload.Type<SaveResult> type() {
            return TYPE;
        }
    }

    record BindMenu(BlockPos pos, List<ElevatorStops.Stop> stops, int suggestedY) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<BindMenu> TYPE = id("bind_menu");
        static final StreamCodec<RegistryFriendlyByteBuf, BindMenu> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeBlockPos(payload.pos);
            writeStops(buffer, payload.stops);
            buffer.writeInt(payload.suggestedY);
        }, buffer -> new BindMenu(buffer.readBlockPos(), readStops(buffer), buffer.readInt()));

        @Override
        public CustomPacketPayload.Type<BindMenu> type() {
            return TYPE;
        }
    }

    record Bind(BlockPos pos, int y) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Bind> TYPE = id("bind");
        static final StreamCodec<RegistryFriendlyByteBuf, Bind> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeBlockPos(payload.pos);
            buffer.writeInt(payload.y);
        }, buffer -> new Bind(buffer.readBlockPos(), buffer.readInt()));

        @Override
        public CustomPacketPayload.Type<Bind> type() {
            return TYPE;
        }
    }

    /**
     * Sent to the client to open the decor menu. It carries the cabin's network id, UUID and
     * current styles value in the same layout DecorSave uses for the reply.
     */
    record DecorMenu(int cabin, UUID identity, int styles) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<DecorMenu> TYPE = id("decor_menu");
        static final StreamCodec<RegistryFriendlyByteBuf, DecorMenu> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeVarInt(payload.cabin);
            buffer.writeUUID(payload.identity);
            buffer.writeVarInt(payload.styles);
        }, buffer -> new DecorMenu(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public CustomPacketPayload.Type<DecorMenu> type() {
            return TYPE;
        }
    }

    /**
     * The client's reply to DecorMenu. The server re-checks the UUID against the entity it finds
     * by id before applying the styles.
     */
    record DecorSave(int cabin, UUID identity, int styles) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<DecorSave> TYPE = id("decor_save");
        static final StreamCodec<RegistryFriendlyByteBuf, DecorSave> CODEC = StreamCodec.ofMember((payload, buffer) -> {
            buffer.writeVarInt(payload.cabin);
            buffer.writeUUID(payload.identity);
            buffer.writeVarInt(payload.styles);
        }, buffer -> new DecorSave(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt()));

        @Override
        public CustomPacketPayload.Type<DecorSave> type() {
            return TYPE;
        }
    }
}
