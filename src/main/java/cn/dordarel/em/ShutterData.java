/*
 * Drives a multi-block shutter from one block entity type that both the motor block and every
 * curtain and hood piece carry. install, run on the motor, places the pieces and tags each with
 * the motor position and a shared random link key. The motor keeps the layout, aperture and
 * control state. Commands from redstone, manual toggles and key-switch panels set a target, and
 * each server tick tickMotor accelerates the aperture toward it, reverses when something blocks
 * the closing path, and rewrites a curtain row's DROP state when a whole step is crossed. Removing
 * any linked block, or a failed periodic integrity scan, takes the whole shutter down through the
 * shared key. Clients receive the aperture in update packets and interpolate it across one tick.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An installed motor holds the layout and motion state; a piece holds only motor and link, and its
 * layout stays null because readLayout rejects any block that is not the motor.
 */
final class ShutterData extends BlockEntity {
    /**
     * TOGGLE is resolved in command from the current aperture and direction; STOP freezes motion
     * where it is.
     */
    enum Command {
        OPEN,
        STOP,
        CLOSE,
        TOGGLE
    }

    /**
     * Aperture is counted in steps (ShutterLayout.STEPS per row), so this is steps per tick;
     * staying below one step keeps the ceilings of two consecutive apertures at most one apart,
     * which moveCollision relies on.
     */
    private static final float MAX_SPEED = 0.72F;
    /**
     * From rest, speed goes 0.16, 0.32, 0.48, 0.64, then caps at 0.72.
     */
    private static final float ACCEL = 0.16F;

    /**
     * Non-null only on an installed motor; installed() tests exactly this.
     */
    private ShutterLayout layout;
    /**
     * Set only on pieces, and read by partRemoved and checkLink to reach the motor.
     */
    private BlockPos motor;
    /**
     * A block counts as part of this shutter only while its link equals the motor's.
     */
    private UUID link;
    /**
     * Whole step the curtain blocks currently show, kept equal to ceil(aperture) by tickMotor and
     * enforced again on load.
     */
    private int open;
    private boolean targetOpen;
    /**
     * Last redstone level seen; tickMotor acts only on changes to it.
     */
    private boolean powered;
    private boolean stopped;
    /**
     * True while a move started from a wall panel runs; it then needs the switch on and that panel
     * still tied to this motor.
     */
    private boolean panelRun;
    private UUID owner;
    /**
     * While set, redstone is ignored and manual toggling is refused.
     */
    private BlockPos keySwitch;
    private BlockPos runningPanel;
    /**
     * Not saved, so it is zero after a load and the first tick with loaded chunks scans all
     * pieces.
     */
    private long nextIntegrityCheck;
    private long nextPanelCheck;
    /**
     * Runs from 0, the closing target, up to layout.top(), the opening target.
     */
    private float aperture;
    private float velocity;
    /**
     * Client side only: the aperture before and after the latest update packet, and the game time
     * it arrived.
     */
    private float visualFrom;
    private float visualTo;
    private long visualTick;
    private boolean receivedVisual;

    record Piece(BlockPos pos, BlockState state) {
    }

    ShutterData(BlockPos pos, BlockState state) {
        super(GeneratedMod.SHUTTER_DATA.get(), pos, state);
    }

    /**
     * Lists every block this layout needs, column by column: the curtain at z 0 for each y below
     * height, then the hood row at height across the depth, leaving out the motor's position if it
     * falls there. Install, obstruction, the integrity scan and disassembly all walk this same
     * order.
     */
    private static List<Piece> parts(ShutterLayout layout, BlockPos motor) {
        List<Piece> list = new ArrayList<>();
        BlockState curtain = GeneratedMod.SHUTTER_CURTAIN.get().defaultBlockState()
                .setValue(ShutterBlock.FACING, layout.front());
        BlockState hood = GeneratedMod.SHUTTER_HOOD.get().defaultBlockState()
                .setValue(ShutterBlock.FACING, layout.front());
        for (int x = 0; x < layout.width(); x++) {
            for (int y = 0; y < layout.height(); y++)
                list.add(new Piece(layout.at(x, y, 0), curtain.setValue(ShutterBlock.EDGE, layout.edge(x))));
            for (int z = 0; z < layout.depth(); z++) {
                BlockPos pos = layout.at(x, layout.height(), z);
                if (pos.equals(motor))
                    continue;
                // Hood profile: 0 at the front row, 2 at the back row, 1 in between
                int profile = z == 0 ? 0
                        : z == layout.depth() - 1 ? 2 : 1;
                list.add(new Piece(pos, hood.setValue(ShutterBlock.HOOD, profile)));
            }
        }
        return list;
    }

    boolean installed() {
        return layout != null;
    }

    ShutterLayout layout() {
        return layout;
    }

    UUID doorId() {
        return link;
    }

    /**
     * Returns the first position in parts order that is outside the world or border, unloaded, not
     * usable by the player with this item, not air, or where a piece would overlap an occupant;
     * null means every position is clear.
     */
    static BlockPos obstruction(ServerLevel level, Player player, ItemStack stack, ShutterLayout layout,
            BlockPos motor) {
        for (Piece part : parts(layout, motor)) {
            BlockPos pos = part.pos();
            if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos) || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, layout.front(), stack) || !level.getBlockState(pos).isAir())
                return pos;
            boolean hood = part.state().is(GeneratedMod.SHUTTER_HOOD.get());
            // Curtain blocks with edge 0 skip the occupant test; hood blocks and curtain blocks
            // with any other edge value are tested.
            if ((!hood && part.state().getValue(ShutterBlock.EDGE) == 0) || !intersectsOccupant(level, part.state(), pos))
                continue;
            return pos;
        }
        return null;
    }

    /**
     * Collision boxes are local to the block, so each is shifted to world coordinates before
     * asking for entities that ElevatorCabin::obstructsCabin accepts; an empty shape never finds
     * one.
     */
    private static boolean intersectsOccupant(ServerLevel level, BlockState state, BlockPos pos) {
        for (AABB box : state.getCollisionShape(level, pos).toAabbs())
            if (!level.getEntities((Entity) null, box.move(pos.getX(), pos.getY(), pos.getZ()), ElevatorCabin::obstructsCabin)
                    .isEmpty())
                return true;
        return false;
    }

    /**
     * Fails with no change if this motor is already installed or the layout does not accept it
     * here; a failure partway undoes the pieces linked so far.
     */
    boolean install(ServerLevel level, ShutterLayout selected, Player installer) {
        if (installed() || !selected.acceptsMotor(worldPosition))
            return false;

        UUID key = UUID.randomUUID();
        List<Piece> added = new ArrayList<>();
        for (Piece part : parts(selected, worldPosition)) {
            if (!level.getBlockState(part.pos()).isAir() || !level.setBlock(part.pos(), part.state(), Block.UPDATE_ALL)) {
                rollback(level, added, key);
                return false;
            }
            // A placement that did not produce a ShutterData cannot hold the link, so it counts as
            // a failure too.
            if (!(level.getBlockEntity(part.pos()) instanceof ShutterData piece)) {
                // Remove the placement only if the position still holds exactly the placed state.
                if (level.getBlockState(part.pos()) == part.state())
                    level.removeBlock(part.pos(), false);
                rollback(level, added, key);
                return false;
            }
            // Motor and key are set before the piece is recorded, so rollback, which removes only
            // blocks carrying the key, finds it.
            piece.motor = worldPosition.immutable();
            piece.link = key;
            piece.setChanged();
            added.add(part);
        }

        layout = selected;
        link = key;
        // A new shutter starts fully open, at rest and aiming open, so it has nothing to move.
        open = layout.top();
        aperture = open;
        velocity = 0;
        owner = installer.getUUID();
        keySwitch = null;
        stopped = false;
        targetOpen = true;
        // Seeding powered with the live signal keeps a signal already on at install from reading
        // as an edge.
        powered = level.hasNeighborSignal(worldPosition);
        syncVisual(level);
        return true;
    }

    /**
     * removeLinked deletes only blocks still carrying this key, so blocks this install did not
     * place are left alone.
     */
    private static void rollback(ServerLevel level, List<Piece> added, UUID key) {
        for (Piece part : added)
            removeLinked(level, part.pos(), key);
    }

    /**
     * The first player to pair claims an unowned shutter; after that only the owner or a player
     * with permission level 2 passes.
     */
    boolean allowPairing(Player player) {
        if (owner == null) {
            owner = player.getUUID();
            setChanged();
        }
        return mayConfigure(player);
    }

    private boolean mayConfigure(Player player) {
        return player.getUUID().equals(owner) || player.hasPermissions(2);
    }

    /**
     * A positive dot product of the horizontal offset with the back direction means the position
     * lies behind the motor. Example: front north, back south (z step +1); a block one further
     * south gives 1 and counts, one in the motor's own z gives 0 and does not.
     */
    boolean interior(BlockPos pos) {
        Direction back = layout.front().getOpposite();
        return (pos.getX() - worldPosition.getX()) * back.getStepX()
                + (pos.getZ() - worldPosition.getZ()) * back.getStepZ() > 0;
    }

    /**
     * Same test for the player's eyes against the motor block's centre, so half-block offsets
     * count; eyes exactly on that plane are outside.
     */
    boolean interior(Player player) {
        Direction back = layout.front().getOpposite();
        Vec3 delta = player.getEyePosition().subtract(Vec3.atCenterOf(worldPosition));
        return delta.x * back.getStepX() + delta.z * back.getStepZ() > 0;
    }

    boolean usesSwitch(BlockPos pos) {
        return pos.equals(keySwitch);
    }

    boolean attachSwitch(ServerLevel level, Player player, BlockPos pos) {
        if (!player.mayBuild() || !mayConfigure(player)
                || !(level.getBlockEntity(pos) instanceof ShutterSwitchData selector) || !selector.available(level))
            return false;
        // Refuses while the earlier switch still holds this link, or while its chunk is unloaded
        // so that cannot be checked.
        if (keySwitch != null && (!level.hasChunkAt(keySwitch)
                || level.getBlockEntity(keySwitch) instanceof ShutterSwitchData old && old.matches(link)))
            return false;

        selector.bind(link, worldPosition);
        keySwitch = pos.immutable();
        // With a switch bound, tickMotor reads the signal as false, so powered is cleared to
        // match; otherwise the next tick would see a falling edge and start closing.
        powered = false;
        lockStop(level);
        return true;
    }

    private boolean switchOn(ServerLevel level) {
        return keySwitch != null && level.hasChunkAt(keySwitch)
                && level.getBlockEntity(keySwitch) instanceof ShutterSwitchData selector
                && selector.matches(link) && selector.getBlockState().getValue(ShutterWallBlock.ON);
    }

    /**
     * The panel and the player must both be behind the motor and the switch on; keySwitch is then
     * set, so command skips its redstone refusal.
     */
    boolean panelCommand(ServerLevel level, Player player, BlockPos panel, Command command) {
        if (!interior(panel) || !interior(player) || !switchOn(level)) {
            ShutterInstaller.message(player, "locked");
            return false;
        }
        command(level, player, command);
        // Set after command because setTarget and lockStop clear the panel state; a STOP, or a
        // command leaving the shutter at its end, is not a panel run.
        panelRun = command != Command.STOP && aperture != (targetOpen ? layout.top() : 0);
        runningPanel = panelRun ? panel.immutable() : null;
        nextPanelCheck = level.getGameTime() + 4;
        setChanged();
        return true;
    }

    /**
     * Only the panel that started the current run can halt it this way.
     */
    void panelDisconnected(ServerLevel level, BlockPos pos) {
        if (!panelRun || !pos.equals(runningPanel))
            return;
        lockStop(level);
    }

    void manual(ServerLevel level, Player player) {
        if (!installed()) {
            ShutterInstaller.message(player, "uninstalled");
            return;
        }
        if (keySwitch != null) {
            ShutterInstaller.message(player, "motor_secured");
            return;
        }
        command(level, player, Command.TOGGLE);
    }

    void command(ServerLevel level, Player player, Command command) {
        // Without a switch, redstone owns the shutter: commands are refused while the stored state
        // or the live signal is on.
        if (keySwitch == null && (powered || level.hasNeighborSignal(worldPosition))) {
            ShutterInstaller.message(player, "powered");
            return;
        }

        switch (command) {
            case OPEN -> setTarget(level, true);
            case STOP -> lockStop(level);
            case CLOSE -> setTarget(level, false);
            // Opens if fully closed, or if partly open while aiming closed; otherwise closes.
            // Example: fully open → close; halfway aiming open → close; halfway aiming closed →
            // open.
            case TOGGLE -> setTarget(level, aperture <= 0 || aperture < layout.top() && !targetOpen);
        }
    }

    void lockStop(ServerLevel level) {
        // Sound only when something is interrupted: not already stopped, and either moving or
        // short of the target end; zeroed speed makes a resume start from rest.
        if (!stopped && (velocity != 0 || aperture != (targetOpen ? layout.top() : 0)))
            level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.4F, 1.45F);
        stopped = true;
        panelRun = false;
        runningPanel = null;
        velocity = 0;
        setChanged();
    }

    private void setTarget(ServerLevel level, boolean opening) {
        // Sound only when motion starts, after a stop or on reversal, and not when the shutter
        // already sits at the requested end.
        if ((stopped || targetOpen != opening) && aperture != (opening ? layout.top() : 0))
            level.playSound(null, worldPosition, opening ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS,
                    0.65F, 0.72F);
        // Reversing drops speed to zero so the new direction ramps up from rest.
        if (targetOpen != opening)
            velocity = 0;
        stopped = false;
        panelRun = false;
        runningPanel = null;
        targetOpen = opening;
        setChanged();
    }

    /**
     * Each tick runs panel-run checks, redstone edges, an early return while idle, chunk and
     * integrity checks, then one motion step.
     */
    void tickMotor(ServerLevel level) {
        if (!installed())
            return;

        long now = level.getGameTime();
        if (panelRun) {
            // A switch turned off stops the run at once; the panel link is rechecked only every 4
            // ticks.
            if (!switchOn(level))
                lockStop(level);
            else if (now >= nextPanelCheck) {
                nextPanelCheck = now + 4;
                if (runningPanel == null || ShutterWallBlock.panelMotor(level, runningPanel) != this)
                    lockStop(level);
            }
        }
        // A rising edge aims open, a falling edge aims closed; a steady signal does nothing.
        boolean signal = keySwitch == null && level.hasNeighborSignal(worldPosition);
        if (signal != powered) {
            powered = signal;
            setTarget(level, signal);
        }

        int target = targetOpen ? layout.top() : 0;
        // An idle shutter skips all work until its next integrity scan is due.
        if ((stopped || aperture == target) && now < nextIntegrityCheck)
            return;

        // Waits while any hood-row position is unloaded instead of taking missing pieces as
        // broken.
        if (!allChunksLoaded(level))
            return;

        if (now >= nextIntegrityCheck) {
            nextIntegrityCheck = now + 40;
            // Every 40 ticks each planned piece must still carry this link; one mismatch takes the
            // whole shutter down.
            for (Piece part : parts(layout, worldPosition)) {
                if (!matches(level, part.pos(), link)) {
                    disassemble(level, null);
                    return;
                }
            }
        }
        if (stopped || aperture == target)
            return;

        float remaining = Math.abs(target - aperture);
        // Speed is the least of one more acceleration step, the cap, and sqrt(2·ACCEL·remaining),
        // the speed from which braking at ACCEL stops at the target. Example: remaining 2.5 at
        // speed 0.48 gives min(0.64, 0.72, 0.89) = 0.64; at remaining 0.1 the brake limit is about
        // 0.18.
        velocity = Math.min(Math.min(velocity + ACCEL, MAX_SPEED), (float) Math.sqrt(2.0F * ACCEL * remaining));
        // Within one tick's travel, plus a small float tolerance, it lands exactly on the target
        // so aperture == target holds.
        float nextAperture = remaining <= velocity + 0.0001F ? target
                : aperture + (targetOpen ? velocity : -velocity);
        // Curtain blocks change only when the rounded-up step does; for example, 2.5 to 1.86 moves
        // from step 3 to step 2.
        int next = (int) Math.ceil(nextAperture);
        // While closing, anything the cabin predicate accepts inside the sensor box reverses the
        // shutter to open instead of moving.
        if (!targetOpen && !level
                .getEntities((Entity) null, layout.sensor(nextAperture, open), ElevatorCabin::obstructsCabin).isEmpty()) {
            setTarget(level, true);
            return;
        }
        // moveCollision returns false only after it has disassembled the shutter.
        if (next != open && !moveCollision(level, next))
            return;
        aperture = nextAperture;
        if (aperture == target) {
            velocity = 0;
            panelRun = false;
            runningPanel = null;
        }
        // Every moving tick pushes the new aperture to clients.
        syncVisual(level);
    }

    private boolean moveCollision(ServerLevel level, int next) {
        // open and next differ by exactly one, so the lower names the row whose boundary is
        // crossed; with next = row·STEPS + k, the DROP written is STEPS − k, reaching 0 at the
        // row's top.
        int row = Math.min(open, next) / ShutterLayout.STEPS;
        int drop = (row + 1) * ShutterLayout.STEPS - next;
        for (int x = 0; x < layout.width(); x++) {
            BlockPos pos = layout.at(x, row, 0);
            // The whole row is validated before any block changes, so a broken shutter is never
            // half-updated.
            if (!matches(level, pos, link) || !level.getBlockState(pos).is(GeneratedMod.SHUTTER_CURTAIN.get())) {
                disassemble(level, null);
                return false;
            }
        }
        for (int x = 0; x < layout.width(); x++) {
            BlockPos pos = layout.at(x, row, 0);
            BlockState state = level.getBlockState(pos);
            // UPDATE_CLIENTS sends the new state to clients without neighbour updates.
            level.setBlock(pos, state.setValue(ShutterBlock.DROP, drop), Block.UPDATE_CLIENTS);
        }
        open = next;
        return true;
    }

    private void syncVisual(ServerLevel level) {
        setChanged();
        BlockState state = getBlockState();
        // Makes the server send getUpdatePacket for this block to watching clients.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Returns rows, not steps, blending visualFrom to visualTo over the tick after the packet
     * arrived; elapsed is clamped to 0..1, so later frames hold at visualTo.
     */
    float visualOpening(float partial) {
        if (level == null)
            return visualTo / ShutterLayout.STEPS;
        float elapsed = Math.clamp(level.getGameTime() - visualTick + partial, 0, 1);
        return (visualFrom + (visualTo - visualFrom) * elapsed) / ShutterLayout.STEPS;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only layout and aperture go to clients; an uninstalled motor sends an empty tag, which
        // clears the client's layout.
        CompoundTag tag = new CompoundTag();
        if (layout != null) {
            writeLayout(tag);
            tag.putFloat("Aperture", aperture);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // readLayout again requires the motor block, so pieces never get a client layout.
        layout = readLayout(tag);
        float next = layout == null ? 0
                : Math.clamp(tag.getFloat("Aperture"), 0, layout.top());
        long now = level == null ? 0 : level.getGameTime();
        // Packets at most 3 ticks apart interpolate from the previous target; after a longer gap,
        // or on the first packet, the value jumps straight to the new one.
        visualFrom = receivedVisual && now - visualTick <= 3 ? visualTo : next;
        visualTo = next;
        visualTick = now;
        receivedVisual = layout != null;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        if (packet.getTag() != null)
            handleUpdateTag(packet.getTag(), registries);
    }

    private boolean allChunksLoaded(ServerLevel level) {
        // Checks only the chunk of each hood-row position.
        for (int x = 0; x < layout.width(); x++)
            for (int z = 0; z < layout.depth(); z++)
                if (!level.hasChunkAt(layout.at(x, layout.height(), z)))
                    return false;
        return true;
    }

    private static boolean matches(ServerLevel level, BlockPos pos, UUID link) {
        // A null link never matches, so unlinked blocks are never taken as parts.
        return link != null && level.getBlockEntity(pos) instanceof ShutterData part && link.equals(part.link);
    }

    private static void removeLinked(ServerLevel level, BlockPos pos, UUID link) {
        if (level.hasChunkAt(pos) && matches(level, pos, link) && level.getBlockEntity(pos) instanceof ShutterData part) {
            // Cleared before removal, so partRemoved on this piece fails its matches check and
            // does not call back into the motor.
            part.link = null;
            level.removeBlock(pos, false);
        }
    }

    private void disassemble(ServerLevel level, BlockPos removed) {
        ShutterLayout old = layout;
        UUID key = link;
        // Cleared first, so pieces removed below find their motor no longer matching and start no
        // second disassembly.
        layout = null;
        link = null;
        // The switch is unbound and turned off only if it still holds this shutter's key.
        if (keySwitch != null && level.hasChunkAt(keySwitch)
                && level.getBlockEntity(keySwitch) instanceof ShutterSwitchData selector && selector.matches(key)) {
            selector.bind(null, null);
            level.setBlockAndUpdate(keySwitch, selector.getBlockState().setValue(ShutterWallBlock.ON, false));
        }
        keySwitch = null;
        syncVisual(level);
        if (old == null || key == null)
            return;

        // removed is already going away, so it is skipped.
        for (Piece part : parts(old, worldPosition))
            if (!part.pos().equals(removed))
                removeLinked(level, part.pos(), key);
    }

    void partRemoved(ServerLevel level, boolean motor) {
        // A piece forwards only when its motor's chunk is loaded and the motor still holds the
        // same link, passing its own position to skip.
        if (motor)
            disassemble(level, worldPosition);
        else if (this.motor != null && level.hasChunkAt(this.motor)
                && matches(level, this.motor, link)
                && level.getBlockEntity(this.motor) instanceof ShutterData control)
            control.disassemble(level, worldPosition);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Pieces schedule a block tick 20 ticks after loading; the motor does not.
        if (level instanceof ServerLevel server && !getBlockState().is(GeneratedMod.SHUTTER_MOTOR.get()))
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 20);
    }

    void checkLink(ServerLevel level) {
        // An unloaded motor chunk defers the check 100 ticks; a piece with no motor, or whose
        // motor no longer holds its link, clears its link and removes itself.
        if (motor != null && link != null && !level.hasChunkAt(motor))
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 100);
        else if (motor == null || !matches(level, motor, link)) {
            link = null;
            level.removeBlock(worldPosition, false);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Link and Motor are written for every block, motion state only for an installed motor;
        // omitted PanelRun and RunningPanel read back as false and null.
        if (link != null)
            tag.putUUID("Link", link);
        if (motor != null)
            tag.putLong("Motor", motor.asLong());
        if (layout == null)
            return;
        writeLayout(tag);
        tag.putInt("Open", open);
        tag.putFloat("Aperture", aperture);
        tag.putBoolean("Target", targetOpen);
        tag.putBoolean("Powered", powered);
        tag.putBoolean("Stopped", stopped);
        if (panelRun)
            tag.putBoolean("PanelRun", true);
        if (runningPanel != null)
            tag.putLong("RunningPanel", runningPanel.asLong());
        if (owner != null)
            tag.putUUID("Owner", owner);
        if (keySwitch != null)
            tag.putLong("KeySwitch", keySwitch.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        link = tag.hasUUID("Link") ? tag.getUUID("Link") : null;
        motor = tag.contains("Motor") ? BlockPos.of(tag.getLong("Motor")) : null;
        layout = link == null ? null : readLayout(tag);
        if (layout == null) {
            // A motor whose layout is dropped drops its link too, so its old parts remove themselves.
            if (getBlockState().is(GeneratedMod.SHUTTER_MOTOR.get()))
                link = null;
            return;
        }
        // A saved aperture is kept only if finite, not negative and its ceiling equals open.
        // Example: Open 3 with Aperture 2.4 is kept; Aperture 1.5 (ceiling 2) becomes 3.
        open = Math.clamp(tag.getInt("Open"), 0, layout.top());
        float persisted = tag.contains("Aperture") ? tag.getFloat("Aperture") : open;
        aperture = Float.isFinite(persisted) && Math.ceil(persisted) == open && persisted >= 0 ? persisted : open;
        targetOpen = tag.getBoolean("Target");
        powered = tag.getBoolean("Powered");
        stopped = tag.getBoolean("Stopped");
        panelRun = tag.getBoolean("PanelRun");
        runningPanel = panelRun && tag.contains("RunningPanel") ? BlockPos.of(tag.getLong("RunningPanel")) : null;
        // Zero makes the first panel-run tick recheck the panel at once.
        nextPanelCheck = 0;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        keySwitch = tag.contains("KeySwitch") ? BlockPos.of(tag.getLong("KeySwitch")) : null;
        // Speed is not saved, so motion resumes from rest.
        velocity = 0;
    }

    private void writeLayout(CompoundTag tag) {
        // Facing is not stored; readLayout takes it from the motor block's FACING.
        tag.putLong("Base", layout.base().asLong());
        tag.putInt("Width", layout.width());
        tag.putInt("Height", layout.height());
        tag.putInt("Depth", layout.depth());
    }

    /**
     * Returns null unless this is the motor block, Base is stored, the dimensions pass
     * validDimensions and the rebuilt layout still accepts this motor position.
     */
    private ShutterLayout readLayout(CompoundTag tag) {
        int w = tag.getInt("Width");
        int h = tag.getInt("Height");
        int d = tag.getInt("Depth");
        if (!getBlockState().is(GeneratedMod.SHUTTER_MOTOR.get()) || !tag.contains("Base")
                || !ShutterLayout.validDimensions(w, h, d))
            return null;

        Direction front = getBlockState().getValue(ShutterBlock.FACING);
        ShutterLayout stored = new ShutterLayout(BlockPos.of(tag.getLong("Base")), front, w, h, d);
        return stored.acceptsMotor(worldPosition) ? stored : null;
    }

}
