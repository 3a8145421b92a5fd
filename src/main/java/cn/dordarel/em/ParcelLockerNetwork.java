/*
 * Carries parcel-locker traffic between client and server and applies the server-side rules for
 * sending and claiming. The client sends Action packets, and the server answers with State
 * packets. A State is either a cabinet view (search results, this player's parcels at the locker,
 * occupancy) or an inbox-only update. Opening a locker creates a Session with a random token, the
 * locker location and a copy of the first 36 inventory slots. Every later non-refresh action must
 * echo that token and pass reach checks, and each send or claim replaces the session, so only the
 * token from the newest cabinet state works. Persistent state goes through ParcelLockerData.
 */
package cn.dordarel.em;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

final class ParcelLockerNetwork {
    /**
     * Action modes carried in Action.mode; handle ignores any other value.
     */
    static final int REFRESH_INBOX = 0;
    static final int SEARCH = 1;
    static final int SEND = 2;
    static final int CLAIM = 3;
    private static final UUID NONE = new UUID(0L, 0L);
    /**
     * Only inventory indices 0 to 35 are snapshotted, offered for sending and filled by claims.
     */
    private static final int SLOTS = 36;
    /**
     * At most one open cabinet per player. Weak keys let discarded player objects be collected,
     * and logout also removes the entry explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private ParcelLockerNetwork() {}

    private static <P extends CustomPacketPayload> CustomPacketPayload.Type<P> typeFor(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", path));
    }

    /**
     * Rejects a negative or oversized count before any list is allocated from it.
     */
    private static int boundedSize(RegistryFriendlyByteBuf buffer, int max) {
        int size = buffer.readVarInt();
        if (size < 0 || size > max) throw new DecoderException("Invalid parcel list size");
        return size;
    }

    static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");
        // Work is queued onto the main thread, and actions whose sender is not a ServerPlayer are
        // dropped.
        registrar.playToServer(Action.TYPE, Action.CODEC, (action, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) handle(player, action);
        }));
        registrar.playToClient(State.TYPE, State.CODEC, (state, context) -> context.enqueueWork(() -> ParcelLockerClient.receive(state)));
    }

    /**
     * Refreshes the stored name, then sends the inbox with the waiting-parcel count as the
     * notification, so a chat notice appears whenever anything is waiting.
     */
    static void login(ServerPlayer player) {
        ParcelLockerData data = ParcelLockerData.get(player.server);
        data.remember(player);
        int unread = data.inbox(player.getUUID()).size();
        syncInbox(player, data, unread);
    }

    static void logout(ServerPlayer player) {
        SESSIONS.remove(player);
    }

    /**
     * Needs no session, because REFRESH_INBOX is handled before the token check.
     */
    static void refreshInbox() {
        PacketDistributor.sendToServer(new Action(REFRESH_INBOX, NONE, NONE, -1, ""));
    }

    /**
     * The clicked position is used for the reach check and the center position identifies the
     * locker's storage. Putting a new session replaces any earlier one, so its token stops
     * working.
     */
    static void open(ServerPlayer player, BlockPos clicked, BlockPos center) {
        if (player.isSpectator() || !ParcelLockerBlock.isComplete(player.serverLevel(), center)) return;
        Session session = new Session(UUID.randomUUID(), player.level().dimension(), clicked.immutable(), center.immutable(), snapshot(player));
        SESSIONS.put(player, session);
        sendCabinet(player, ParcelLockerData.get(player.server), session, true, "", "");
    }

    /**
     * Copies are taken so that later inventory changes do not alter the snapshot.
     */
    private static List<ItemStack> snapshot(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) stacks.add(player.getInventory().getItem(i).copy());
        return stacks;
    }

    private static void handle(ServerPlayer player, Action action) {
        ParcelLockerData data = ParcelLockerData.get(player.server);
        if (action.mode() == REFRESH_INBOX) {
            syncInbox(player, data, 0);
            return;
        }

        Session session = SESSIONS.get(player);
        // A missing session or a stale token is ignored without a reply.
        if (session == null || !session.token().equals(action.token())) return;
        // The 36.0 is a squared distance, so the player must stay within 6 blocks of the clicked
        // block's center, in the same dimension, with the locker still complete.
        if (player.isSpectator() || !player.isAlive() || !player.level().dimension().equals(session.dimension())
                || player.distanceToSqr(session.hit().getCenter()) > 36.0
                || !ParcelLockerBlock.isComplete(player.serverLevel(), session.center())) {
            // Dropping the session makes every later action fail until the locker is opened again.
            SESSIONS.remove(player);
            PacketDistributor.sendToPlayer(player, new State(true, false, NONE, "", "parcel_locker.unreachable", 0, List.of(), List.of(), 0));
            return;
        }

        String status;
        switch (action.mode()) {
            // Search changes nothing; it only re-sends the cabinet with the new query.
            case SEARCH -> status = "";
            case SEND -> status = send(player, data, session, action);
            case CLAIM -> status = claim(player, data, session, action.target());
            default -> { return; }
        }

        if (action.mode() == SEND || action.mode() == CLAIM) {
            // Moving items invalidates the inventory snapshot, so a fresh session token is issued.
            session = new Session(UUID.randomUUID(), session.dimension(), session.hit(), session.center(), snapshot(player));
            SESSIONS.put(player, session);
            // Pushes the changed inventory slots to the client.
            player.containerMenu.broadcastChanges();
        }
        sendCabinet(player, data, session, false, action.query(), status);
    }

    /**
     * Checks run in order and the first failure is returned with nothing moved: recipient, slot
     * range, unchanged slot, locker capacity, recipient inbox.
     */
    private static String send(ServerPlayer player, ParcelLockerData data, Session session, Action action) {
        ParcelLockerData.Recipient recipient = data.recipient(action.target());
        if (recipient == null || recipient.id().equals(player.getUUID())) return "parcel_locker.invalid_recipient";
        if (action.slot() < 0 || action.slot() >= SLOTS) return "parcel_locker.invalid_item";

        Inventory inventory = player.getInventory();
        ItemStack current = inventory.getItem(action.slot());
        // ItemStack.matches compares item, count and components. If the slot differs from the
        // snapshot, for example because the player split the stack after opening, the send is
        // refused.
        if (current.isEmpty() || !ItemStack.matches(session.inventory().get(action.slot()), current)) {
            return "parcel_locker.invalid_item";
        }
        // Example: with 10 parcels already at this locker, occupancy equals LOCKER_CAPACITY and
        // the send is refused.
        if (data.occupancy(session.dimension(), session.center()) >= ParcelLockerData.LOCKER_CAPACITY) {
            return "parcel_locker.full";
        }
        if (data.inboxFull(recipient.id())) return "parcel_locker.recipient_full";

        // The whole stack is stored as it is, data components included.
        ItemStack parcel = inventory.removeItemNoUpdate(action.slot());
        inventory.setChanged();
        data.add(new ParcelLockerData.Parcel(UUID.randomUUID(), recipient.id(), player.getGameProfile().getName(),
                session.dimension().location().toString(), session.center(), parcel));

        // An online recipient gets its inbox at once with a notification count of 1.
        ServerPlayer onlineRecipient = player.server.getPlayerList().getPlayer(recipient.id());
        if (onlineRecipient != null) syncInbox(onlineRecipient, data, 1);
        return "parcel_locker.sent";
    }

    private static String claim(ServerPlayer player, ParcelLockerData data, Session session, UUID parcelId) {
        // The parcel must belong to the claiming player and sit at this locker; a parcel at
        // another locker reports missing.
        ParcelLockerData.Parcel parcel = data.inbox(player.getUUID()).stream()
                .filter(candidate -> candidate.id().equals(parcelId)
                        && candidate.at(session.dimension(), session.center()))
                .findFirst().orElse(null);
        if (parcel == null) return "parcel_locker.missing";

        Inventory inventory = player.getInventory();
        ItemStack stack = parcel.stack();
        int remaining = stack.getCount();
        // Amounts per slot are planned first, and nothing is written unless the plan covers the
        // whole stack, so a failed claim leaves both the inventory and the data untouched.
        int[] planned = new int[SLOTS];
        // Pass 0 tops up stacks of the same item with the same components, and pass 1 fills empty
        // slots.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int i = 0; i < SLOTS && remaining > 0; i++) {
                ItemStack current = inventory.getItem(i);
                if (pass == 0) {
                    if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, stack)) continue;
                } else if (!current.isEmpty()) {
                    continue;
                }
                // Example: a parcel of 20 with max stack 64 and slot 3 holding 60 of the same item
                // plans 4 for slot 3, then 16 for the first empty slot.
                int spaceLimit = Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize());
                int space = Math.max(0, spaceLimit - current.getCount());
                planned[i] = Math.min(remaining, space);
                remaining -= planned[i];
            }
        }
        if (remaining > 0) return "parcel_locker.inventory_full";

        for (int i = 0; i < SLOTS; i++) {
            if (planned[i] == 0) continue;
            ItemStack current = inventory.getItem(i);
            // copyWithCount keeps the parcel's data components on each new stack.
            if (current.isEmpty()) inventory.setItem(i, stack.copyWithCount(planned[i]));
            else current.grow(planned[i]);
        }
        inventory.setChanged();
        // The original data components move with the item; no custom metadata is written.
        data.remove(parcel);
        // A notification of 0 updates the client's inbox list without a chat message.
        syncInbox(player, data, 0);
        return "parcel_locker.claimed";
    }

    private static void syncInbox(ServerPlayer player, ParcelLockerData data, int notifications) {
        // cabinet=false marks an inbox-only update carrying every parcel addressed to the player.
        PacketDistributor.sendToPlayer(player, new State(false, false, NONE, "", "", 0, List.of(),
                data.inbox(player.getUUID()).stream().map(ParcelLockerNetwork::entry).toList(), notifications));
        if (notifications > 0) {
            player.sendSystemMessage(Component.translatable("parcel_locker.notice", notifications));
        }
    }

    /**
     * People come from the recipient search, entries are only this player's parcels at this
     * locker, and used counts every recipient's parcels there.
     */
    private static void sendCabinet(ServerPlayer player, ParcelLockerData data, Session session, boolean open, String query, String status) {
        List<Person> people = data.search(player.getUUID(), query).stream()
                .map(p -> new Person(p.id(), clip(p.name(), 64))).toList();
        List<Entry> entries = data.inbox(player.getUUID()).stream()
                .filter(parcel -> parcel.at(session.dimension(), session.center()))
                .map(ParcelLockerNetwork::entry).toList();
        PacketDistributor.sendToPlayer(player, new State(true, open, session.token(), query, status,
                data.occupancy(session.dimension(), session.center()), people, entries, 0));
    }

    private static Entry entry(ParcelLockerData.Parcel parcel) {
        // Strings are clipped to the same lengths State.write uses, so encoding does not fail on
        // long names or dimension strings.
        return new Entry(parcel.id(), clip(parcel.sender(), 64), clip(parcel.stack().getHoverName().getString(), 96),
                parcel.stack().getCount(), clip(parcel.dimension(), 512), parcel.pos());
    }

    private static String clip(String text, int maxCharacters) {
        // Replaces line breaks and truncates to the packet limit without splitting a surrogate pair.
        String safe = text.replace('\n', ' ').replace('\r', ' ');
        if (safe.length() <= maxCharacters) return safe;
        // Example: with a limit of 64 and a high surrogate at index 63, the text is cut to 63
        // characters so the pair stays whole.
        int end = Character.isHighSurrogate(safe.charAt(maxCharacters - 1)) ? maxCharacters - 1 : maxCharacters;
        return safe.substring(0, end);
    }

    /**
     * The token guards against stale actions, hit is used for reach, center keys the locker, and
     * inventory is the slot snapshot used by send.
     */
    private record Session(UUID token, ResourceKey<Level> dimension, BlockPos hit, BlockPos center, List<ItemStack> inventory) {}

    record Person(UUID id, String name) {}
    record Entry(UUID id, String sender, String item, int count, String dimension, BlockPos pos) {}

    /**
     * For refresh, slot is -1 and query is empty. The query is capped at 32 characters when
     * written and when read.
     */
    record Action(int mode, UUID token, UUID target, int slot, String query) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Action> TYPE = typeFor("parcel_action");
        static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.ofMember(
                (action, buffer) -> action.write(buffer),
                buffer -> read(buffer));

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(mode);
            buffer.writeUUID(token);
            buffer.writeUUID(target);
            buffer.writeVarInt(slot);
            buffer.writeUtf(query, 32);
        }

        private static Action read(RegistryFriendlyByteBuf buffer) {
            return new Action(buffer.readVarInt(), buffer.readUUID(), buffer.readUUID(), buffer.readVarInt(), buffer.readUtf(32));
        }

        @Override
        public CustomPacketPayload.Type<Action> type() { return TYPE; }
    }

    /**
     * open is true only in the state sent by open(); notification is the count behind the chat
     * notice and is 0 in cabinet states.
     */
    record State(boolean cabinet, boolean open, UUID token, String query, String status, int used,
                 List<Person> people, List<Entry> entries, int notification) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<State> TYPE = typeFor("parcel_state");
        static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember(
                (state, buffer) -> state.write(buffer),
                buffer -> read(buffer));

        /**
         * Field order here must match read exactly.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(cabinet);
            buffer.writeBoolean(open);
            buffer.writeUUID(token);
            buffer.writeUtf(query, 32);
            buffer.writeUtf(status, 96);
            buffer.writeVarInt(used);
            buffer.writeVarInt(people.size());
            for (Person person : people) {
                buffer.writeUUID(person.id());
                buffer.writeUtf(person.name(), 64);
            }
            buffer.writeVarInt(entries.size());
            for (Entry entry : entries) {
                buffer.writeUUID(entry.id());
                buffer.writeUtf(entry.sender(), 64);
                buffer.writeUtf(entry.item(), 96);
                buffer.writeVarInt(entry.count());
                buffer.writeUtf(entry.dimension(), 512);
                buffer.writeBlockPos(entry.pos());
            }
            buffer.writeVarInt(notification);
        }

        private static State read(RegistryFriendlyByteBuf buffer) {
            boolean cabinet = buffer.readBoolean();
            boolean open = buffer.readBoolean();
            UUID token = buffer.readUUID();
            String query = buffer.readUtf(32);
            String status = buffer.readUtf(96);
            int used = buffer.readVarInt();
            // 36 matches the search limit and INBOX_CAPACITY the per-recipient cap; larger counts
            // fail decoding.
            int peopleSize = boundedSize(buffer, 36);
            List<Person> people = new ArrayList<>(peopleSize);
            for (int i = 0; i < peopleSize; i++) people.add(new Person(buffer.readUUID(), buffer.readUtf(64)));
            int entrySize = boundedSize(buffer, ParcelLockerData.INBOX_CAPACITY);
            List<Entry> entries = new ArrayList<>(entrySize);
            for (int i = 0; i < entrySize; i++) {
                entries.add(new Entry(buffer.readUUID(), buffer.readUtf(64), buffer.readUtf(96),
                        buffer.readVarInt(), buffer.readUtf(512), buffer.readBlockPos()));
            }
            return new State(cabinet, open, token, query, status, used, people, entries, buffer.readVarInt());
        }

        @Override
        public CustomPacketPayload.Type<State> type() { return TYPE; }
    }
}
