/*
 * Handles vending phone requests on the server and sends the reply back to the client. A client
 * sends an Action carrying a mode, a request number, a session token and a product. The server
 * runs it on the main thread and first checks that the player holds a phone. It then reports the
 * wallet, scans for the machine under the crosshair, buys or refreshes inside a session, or turns
 * one emerald into credit. Replies go through send as a State payload that carries the request
 * number back to the client. Sessions are kept per player: a scan creates one, and each valid buy
 * or refresh replaces it with a new token and a new expiry.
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class VendingNetwork {
    /**
     * Mode codes a client puts in Action.mode; handle switches on these.
     */
    static final int WALLET = 0;
    static final int SCAN = 1;
    static final int BUY = 2;
    static final int TOP_UP = 3;
    static final int REFRESH = 4;
    /**
     * Status codes returned in State.status.
     */
    static final int OK = 0;
    static final int NO_TARGET = 1;
    static final int UNREACHABLE = 2;
    static final int SOLD_OUT = 3;
    static final int NO_BALANCE = 4;
    static final int BAG_FULL = 5;
    static final int PURCHASED = 6;
    static final int NO_EMERALD = 7;
    static final int TOPPED_UP = 8;
    static final int WALLET_FULL = 9;
    static final int NO_PHONE = 10;
    static final int TRAY_FULL = 11;
    static final int TRAY_EMPTY = 12;
    static final int DISPENSING = 13;
    static final int OTHER_ORDER = 14;
    /**
     * Token sent in replies that open no session.
     */
    static final UUID NONE = new UUID(0L, 0L);
    /**
     * Price per product number. Its length of twelve also sets the valid product range and the
     * size of every non-empty stock list.
     */
    private static final int[] PRICES = new int[]{3, 3, 5, 5, 6, 7, 6, 8, 5, 6, 7, 6};
    /**
     * Reach in blocks used by pick when scanning.
     */
    private static final double SCAN_DISTANCE = 6.0;
    /**
     * Holds at most one session per player. Being weak-keyed, an entry lasts only while its player
     * object is reachable.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private static <P extends CustomPacketPayload> CustomPacketPayload.Type<P> typeFor(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", name));
    }

    /**
     * Protocol version "2". Both handlers defer through enqueueWork, so session and wallet changes
     * happen on the game thread. Actions from a context without a ServerPlayer are ignored.
     */
    static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2")
                .playToServer(
                        Action.TYPE,
                        Action.CODEC,
                        (action, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                handle(player, action);
                            }
                        })
                )
                .playToClient(
                        State.TYPE,
                        State.CODEC,
                        (state, context) -> context.enqueueWork(() -> {
                            VendingPhonePage.receive(state);
                        })
                );
    }

    /**
     * Has no bounds check: callers must pass a product that validProduct accepts, or the array
     * index throws.
     */
    static int price(int product) {
        return PRICES[product];
    }

    private static boolean validProduct(int product) {
        return product >= 0 && product < PRICES.length;
    }

    /**
     * Without a phone (or when dead or spectating), any mode clears the session and replies
     * NO_PHONE.
     */
    private static void handle(ServerPlayer player, Action action) {
        VendingWalletData wallet = VendingWalletData.get(player.server);
        if (player.isAlive() && !player.isSpectator() && player.getInventory().contains(stack -> stack.is(GeneratedMod.PHONE.get()))) {
            // Any mode outside WALLET to REFRESH gets no reply.
            switch (action.mode()) {
                case WALLET:
                    send(player, action, wallet, OK, null, null);
                    break;
                case SCAN:
                    scan(player, action, wallet);
                    break;
                case BUY:
                case REFRESH:
                    shopAction(player, action, wallet);
                    break;
                case TOP_UP:
                    send(player, action, wallet, topUp(player, wallet), null, null);
            }
        } else {
            SESSIONS.remove(player);
            send(player, action, wallet, NO_PHONE, null, null);
        }
    }

    /**
     * The old session is dropped first, so a failed scan leaves the player with none.
     */
    private static void scan(ServerPlayer player, Action action, VendingWalletData wallet) {
        SESSIONS.remove(player);
        VendingEntity machine = targetedMachine(player);
        if (machine == null) {
            send(player, action, wallet, NO_TARGET, null, null);
        } else {
            Session session = newSession(player, machine);
            send(player, action, wallet, OK, session, machine);
        }
    }

    /**
     * Only a hit on the block's front face, inside the scan panel of part 4 or part 1, yields a
     * machine. Example: a part 4 hit a quarter of the way across and 0.55 up gives x=4.0 and
     * y=8.8, both inside 2.25–6.1 and 7.1–10.95, so it is accepted. completeMachine may still
     * return null.
     */
    private static VendingEntity targetedMachine(ServerPlayer player) {
        if (!(player.pick(SCAN_DISTANCE, 1.0F, false) instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        } else {
            BlockPos pos = hit.getBlockPos();
            BlockState state = player.level().getBlockState(pos);
            if (state.is(GeneratedMod.VENDING.get()) && hit.getDirection() == state.getValue(VendingBlock.FACING)) {
                int part = state.getValue(VendingBlock.PART);
                // Hit position on the front face, in pixels; only the scan panel area counts
                double x = VendingBlock.frontX(pos, hit.getDirection(), hit) * 16.0;
                double y = (hit.getLocation().y - pos.getY()) * 16.0;
                if (part == 4) {
                    if (x < 2.25 || x > 6.1 || y < 7.1 || y > 10.95) {
                        return null;
                    }
                } else if (part != 1 || x < 0.82 || x > 3.8 || y < 8.18 || y > 11.45) {
                    return null;
                }

                // The lookup uses the machine's base position, so either panel part resolves to
                // the same machine.
                return VendingBlock.completeMachine(player.serverLevel(), VendingBlock.base(pos, state));
            } else {
                return null;
            }
        }
    }

    /**
     * Expiry is 2400 ticks after the current game time. put replaces any earlier session, so only
     * the newest token is accepted.
     */
    private static Session newSession(ServerPlayer player, VendingEntity machine) {
        Session session = new Session(UUID.randomUUID(), player.level().dimension(), machine.getBlockPos(), machine.machineId(), player.level().getGameTime() + 2400L);
        SESSIONS.put(player, session);
        return session;
    }

    /**
     * A BUY with an out-of-range product returns with no reply at all; REFRESH ignores the
     * product.
     */
    private static void shopAction(ServerPlayer player, Action action, VendingWalletData wallet) {
        if (action.mode() != BUY || validProduct(action.product())) {
            Session session = SESSIONS.get(player);
            // A missing or mismatched token gets UNREACHABLE but leaves the stored session
            // untouched.
            if (session != null && session.token().equals(action.token())) {
                // 36 is the squared reach of 6 blocks, measured to the centre of the block above
                // the base. Since the test is "not greater", exactly 6 still counts.
                VendingEntity machine = session.dimension().equals(player.level().dimension())
                        && !(player.getEyePosition().distanceToSqr(session.base().above().getCenter()) > 36.0)
                        ? VendingBlock.completeMachine(player.serverLevel(), session.base())
                        : null;
                // The machine id check rejects a different machine standing on the same base. The
                // expiry check is inclusive.
                if (machine != null && session.machineId().equals(machine.machineId()) && player.level().getGameTime() <= session.expiry()) {
                    int result = action.mode() == BUY ? purchase(player, wallet, machine, action.product()) : OK;
                    // The token rotates after every accepted action, including failed purchases
                    // such as SOLD_OUT. The client must therefore use the token from the latest
                    // reply.
                    Session next = newSession(player, machine);
                    send(player, action, wallet, result, next, machine);
                    if (result == PURCHASED) {
                        player.displayClientMessage(Component.translatable("vending.paid"), true);
                    }
                } else {
                    SESSIONS.remove(player);
                    send(player, action, wallet, UNREACHABLE, null, null);
                }
            } else {
                send(player, action, wallet, UNREACHABLE, null, null);
            }
        }
    }

    /**
     * Checks run as stock, then balance, then dispense. Money is only taken once dispense
     * succeeds, so a full tray costs nothing. Example: product 7 costs 8, so a balance of 7 gives
     * NO_BALANCE.
     */
    private static int purchase(ServerPlayer player, VendingWalletData wallet, VendingEntity machine, int product) {
        long now = player.level().getGameTime();
        if (machine.available(product, now) == 0) {
            return SOLD_OUT;
        } else {
            int cost = price(product);
            if (wallet.balance(player.getUUID()) < cost) {
                return NO_BALANCE;
            } else if (!machine.dispense(product, now, player.getUUID())) {
                return TRAY_FULL;
            } else {
                wallet.record(player.getUUID(), product, -cost);
                player.level().playSound(null, machine.getBlockPos(), SoundEvents.DISPENSER_DISPENSE, SoundSource.BLOCKS, 0.55F, 1.15F);
                return PURCHASED;
            }
        }
    }

    /**
     * A balance above 999990 is refused before any emerald is taken. Otherwise the first emerald
     * found from slot 0 upward is consumed, one per call, and CREDIT_PER_EMERALD is credited.
     */
    private static int topUp(ServerPlayer player, VendingWalletData wallet) {
        if (wallet.balance(player.getUUID()) > 999990) {
            return WALLET_FULL;
        } else {
            Inventory inventory = player.getInventory();

            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                if (inventory.getItem(slot).is(Items.EMERALD)) {
                    inventory.removeItem(slot, 1);
                    inventory.setChanged();
                    wallet.record(player.getUUID(), VendingWalletData.TOP_UP, VendingWalletData.CREDIT_PER_EMERALD);
                    // Pushes the inventory change to the open menu, so the client sees the emerald
                    // go.
                    player.containerMenu.broadcastChanges();
                    return TOPPED_UP;
                }
            }

            return NO_EMERALD;
        }
    }

    /**
     * Stock is filled only when a machine is given, one entry per product, and is otherwise empty.
     * State.read accepts exactly these two sizes. Balance and receipts are always read fresh from
     * the wallet.
     */
    private static void send(ServerPlayer player, Action action, VendingWalletData wallet, int status, Session session, VendingEntity machine) {
        List<Integer> stock = new ArrayList<>();
        if (machine != null) {
            for (int product = 0; product < PRICES.length; product++) {
                stock.add(machine.available(product, player.level().getGameTime()));
            }
        }

        PacketDistributor.sendToPlayer(
                player,
                new State(
                        action.request(), status, session == null ? NONE : session.token(), wallet.balance(player.getUUID()), stock, wallet.receipts(player.getUUID())
                )
        );
    }

    /**
     * On the wire the order is mode, request, token, product. The decoder reads in the same order,
     * so the two lambdas must change together.
     */
    record Action(int mode, int request, UUID token, int product) implements CustomPacketPayload {
        static final Type<Action> TYPE = VendingNetwork.typeFor("vending_action");
        static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.ofMember(
                (a, buf) -> {
                    buf.writeVarInt(a.mode());
                    buf.writeVarInt(a.request());
                    buf.writeUUID(a.token());
                    buf.writeVarInt(a.product());
                },
                buf -> new Action(buf.readVarInt(), buf.readVarInt(), buf.readUUID(), buf.readVarInt())
        );

        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Sent to the client as a reply. Each list is written as a count followed by its entries, so
     * read can size and check the list before filling it.
     */
    record State(int request, int status, UUID token, int balance, List<Integer> stock, List<VendingWalletData.Receipt> receipts)
            implements CustomPacketPayload {
        static final Type<State> TYPE = VendingNetwork.typeFor("vending_state");
        static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember((s, buf) -> s.write(buf), State::read);

        /**
         * Receipts are written as product followed by amount; read takes them back in that order.
         */
        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(this.request);
            buf.writeVarInt(this.status);
            buf.writeUUID(this.token);
            buf.writeVarInt(this.balance);
            buf.writeVarInt(this.stock.size());

            for (int count : this.stock) {
                buf.writeVarInt(count);
            }

            buf.writeVarInt(this.receipts.size());

            for (VendingWalletData.Receipt receipt : this.receipts) {
                buf.writeVarInt(receipt.product());
                buf.writeVarInt(receipt.amount());
            }
        }

        /**
         * Rejects malformed input with DecoderException instead of building a State from bad sizes
         * or products.
         */
        private static State read(RegistryFriendlyByteBuf buf) {
            int request = buf.readVarInt();
            int status = buf.readVarInt();
            UUID token = buf.readUUID();
            int balance = buf.readVarInt();
            int products = buf.readVarInt();
            // Stock must have zero entries (no machine) or one per product; any other count fails.
            if (products != 0 && products != VendingNetwork.PRICES.length) {
                throw new DecoderException("Invalid vending stock size");
            } else {
                List<Integer> stock = new ArrayList<>(products);

                for (int i = 0; i < products; i++) {
                    stock.add(buf.readVarInt());
                }

                int count = buf.readVarInt();
                // The count must be between 0 and HISTORY_LIMIT, so a bad count cannot size the
                // list.
                if (count >= 0 && count <= VendingWalletData.HISTORY_LIMIT) {
                    List<VendingWalletData.Receipt> receipts = new ArrayList<>(count);

                    for (int i = 0; i < count; i++) {
                        int product = buf.readVarInt();
                        // Each receipt product must be the TOP_UP marker or a valid product index.
                        // The amount is read after this check.
                        if (product != VendingWalletData.TOP_UP && !VendingNetwork.validProduct(product)) {
                            throw new DecoderException("Invalid wallet receipt product");
                        }

                        receipts.add(new VendingWalletData.Receipt(product, buf.readVarInt()));
                    }

                    return new State(request, status, token, balance, stock, receipts);
                } else {
                    throw new DecoderException("Invalid wallet history size");
                }
            }
        }

        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Binds a token to the machine it was issued for: its dimension, base position, machine id and
     * the game tick after which it expires.
     */
    private record Session(UUID token, ResourceKey<Level> dimension, BlockPos base, UUID machineId, long expiry) {
    }
}
