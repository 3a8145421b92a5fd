/*
 * Implements a tool item that stores a shutter setup in its stack's custom data and hands it to
 * the motor's block entity. Block clicks go from onItemUseFirst to select on the server. There,
 * the first click on a motor binds it (Motor plus Dimension). Later clicks on other blocks store
 * the First and then the Second corner. A click on the bound motor itself either cycles Depth or
 * checks the stored layout for obstructions and installs it. All reads go through read, which
 * works on a copy, so all writes must go through change. While the tool is held, inventoryTick
 * redraws the selection with particles that only that player sees.
 */
package cn.dordarel.em;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Builds a {@link ShutterLayout} from two corner selections.
 *
 * <p>Right-click a motor to bind this tool to it. Then click two blocks in the motor's face plane.
 * Shift-clicking the bound motor cycles the shutter depth from 1 to 3 panels. Shift-using the tool in the air
 * clears the selection.</p>
 */
final class ShutterInstaller extends Item {
    /**
     * Prefix for every translation key used here; message and the tooltip append a suffix such as
     * "bound" or "depth".
     */
    private static final String KEY = "message.em_electronics_mod.shutter.";
    /**
     * Green dust for accepted corners and outlines; the last argument is the particle scale.
     */
    private static final DustParticleOptions GOOD = new DustParticleOptions(new Vector3f(0.21F, 0.90F, 0.62F), 0.8F);
    /**
     * Larger red dust that marks a rejected point or the first obstructing block.
     */
    private static final DustParticleOptions BAD = new DustParticleOptions(new Vector3f(1.0F, 0.23F, 0.12F), 1.15F);

    ShutterInstaller() {
        // Each stack carries its own selection, so a stack holds only one tool.
        super(new Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(KEY + "tooltip_use"));
        // A missing Depth reads as 0, and depth clamps it up, so the tooltip shows 1.
        tooltip.add(Component.translatable(KEY + "tooltip_controls", depth(read(stack))));
    }

    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext context) {
        final Player player = context.getPlayer();
        // Spectators and clicks without a player do nothing and let normal handling continue.
        if (player == null || player.isSpectator()) return InteractionResult.PASS;
        // Selection changes happen only on the server; the client only returns a result.
        if (context.getLevel() instanceof ServerLevel level && player instanceof ServerPlayer serverPlayer) {
            select(level, serverPlayer, stack, context.getClickedPos(), context.getClickedFace());
        }
        // A non-PASS result here skips the clicked block's own use; sidedSuccess gives SUCCESS on
        // the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // Reached for uses not aimed at a block, because onItemUseFirst already answers block
        // clicks from any non-spectator player.
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                // Clearing keeps Depth, so the chosen panel count survives a reset.
                change(stack, ShutterInstaller::clear);
                message(player, "cleared");
            } else message(player, "tooltip_use");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Handles one block click. A click on a motor block rebinds, cycles depth or installs. Any
     * other click picks a corner for the bound motor, using the block in front of the clicked
     * face.
     */
    private static void select(ServerLevel level, ServerPlayer player, ItemStack stack, BlockPos hit, Direction side) {
        // This covers only the clicked block; the bound motor's permission is checked separately
        // further down.
        if (!player.mayBuild() || !level.mayInteract(player, hit)) { message(player, "denied"); return; }
        final CompoundTag data = read(stack);
        // Null when nothing is bound or the binding was made in another dimension.
        final BlockPos bound = motor(data, level);
        if (level.getBlockState(hit).is(GeneratedMod.SHUTTER_MOTOR.get()) && level.getBlockEntity(hit) instanceof ShutterData shutter) {
            // A motor that is already installed cannot be rebound or reconfigured.
            if (shutter.installed()) { message(player, "installed_already"); return; }
            // Clicking any other idle motor drops the old corners and binds that motor instead.
            if (!hit.equals(bound)) {
                change(stack, tag -> { clear(tag); tag.putLong("Motor", hit.asLong()); tag.putString("Dimension", level.dimension().location().toString()); });
                message(player, "bound");
                return;
            }
            if (player.isShiftKeyDown()) {
                // Cycles 1 to 2 to 3 and back to 1; with depth 3, 3 % 3 + 1 = 1.
                final int next = depth(data) % ShutterLayout.MAX_DEPTH + 1;
                change(stack, tag -> tag.putInt("Depth", next));
                message(player, "depth", next);
                return;
            }
            // The layout is rebuilt from both stored corners with the motor's current facing, so a
            // rotated motor can invalidate the selection.
            final ShutterLayout layout = selected(data, level.getBlockState(hit).getValue(ShutterBlock.FACING));
            // acceptsMotor needs the motor in the row just above the curtain and within its width.
            if (layout == null || !layout.acceptsMotor(hit)) { message(player, "need_corners"); return; }
            // A non-null result is the blocking position; it is shown in red and installation is
            // not attempted.
            final BlockPos blocked = ShutterData.obstruction(level, player, stack, layout, hit);
            if (blocked != null) {
                mark(level, player, blocked, BAD);
                message(player, "blocked", blocked.getX(), blocked.getY(), blocked.getZ());
            } else if (shutter.install(level, layout, player)) {
                // After success the binding and corners are cleared, leaving only Depth.
                change(stack, ShutterInstaller::clear);
                message(player, "installed", layout.width(), layout.height(), layout.depth());
            } else message(player, "install_failed");
            return;
        }
        // From here the click is a corner pick; the bound motor's chunk must be loaded before its
        // state is read.
        if (bound == null || !level.hasChunkAt(bound)) { message(player, "need_motor"); return; }
        final BlockState state = level.getBlockState(bound);
        // A motor that was removed, replaced, installed meanwhile or is no longer editable by the
        // player invalidates the binding, so the binding is dropped.
        if (!state.is(GeneratedMod.SHUTTER_MOTOR.get()) || !(level.getBlockEntity(bound) instanceof ShutterData control) || control.installed() || !level.mayInteract(player, bound)) {
            change(stack, ShutterInstaller::clear);
            message(player, "need_motor");
            return;
        }
        final Direction front = state.getValue(ShutterBlock.FACING);
        // The corner is the block next to the clicked face; clicking the top of a block at y 64
        // selects y 65.
        final BlockPos point = hit.relative(side);
        // The corner must share the motor's coordinate along the facing axis, that is, lie in the
        // vertical plane of its front.
        if (front.getAxis().choose(bound.getX(), bound.getY(), bound.getZ()) != front.getAxis().choose(point.getX(), point.getY(), point.getZ())) {
            message(player, "wrong_plane");
            mark(level, player, point, BAD);
            return;
        }
        // Corners must lie 1 to MAX_HEIGHT blocks below the motor; a motor at y 70 accepts corners
        // from y 54 to y 69.
        final int curtainHeight = bound.getY() - point.getY();
        if (curtainHeight < 1 || curtainHeight > ShutterLayout.MAX_HEIGHT) {
            message(player, "wrong_height");
            mark(level, player, point, BAD);
            return;
        }
        // Without First, this click becomes the first corner. Once First exists, every later click
        // replaces Second, so the second corner can be adjusted without starting over.
        if (!data.contains("First")) {
            change(stack, tag -> tag.putLong("First", point.asLong()));
            mark(level, player, point, GOOD);
            message(player, "first", point.getX(), point.getY(), point.getZ());
            return;
        }
        // acceptsMotor also needs the higher corner exactly one block below the motor; a motor at
        // y 70 with corners at y 65 and y 69 gives height 5, with the motor in row 5.
        final ShutterLayout layout = ShutterLayout.between(BlockPos.of(data.getLong("First")), point, front, depth(data));
        if (layout == null || !layout.acceptsMotor(bound)) {
            mark(level, player, point, BAD);
            message(player, "bad_size");
            return;
        }
        // Second is saved before the obstruction check, so a blocked preview still counts as a
        // selection; obstructions are checked again when the motor is clicked.
        change(stack, tag -> tag.putLong("Second", point.asLong()));
        message(player, "preview", layout.width(), layout.height(), layout.depth());
        final BlockPos blocked = ShutterData.obstruction(level, player, stack, layout, bound);
        if (blocked != null) {
            mark(level, player, blocked, BAD);
            message(player, "preview_blocked", layout.width(), layout.height(), layout.depth(), blocked.getX(), blocked.getY(), blocked.getZ());
        }
        // The outline is drawn even when something is in the way.
        outline(level, player, layout);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only for the selected slot on the server, once every 16 ticks; adding the entity id
        // staggers players so they do not all redraw on the same tick.
        if (!selected || !(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player) || (server.getGameTime() + player.getId()) % 16 != 0) return;
        final CompoundTag data = read(stack);
        final BlockPos bound = motor(data, server);
        // Skips motors more than 48 blocks away (compared as squared distance) or in unloaded
        // chunks.
        if (bound == null || player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(bound)) > 48 * 48 || !server.hasChunkAt(bound)) return;
        final BlockState state = server.getBlockState(bound);
        if (!state.is(GeneratedMod.SHUTTER_MOTOR.get()) || !(server.getBlockEntity(bound) instanceof ShutterData control) || control.installed()) return;
        final ShutterLayout layout = selected(data, state.getValue(ShutterBlock.FACING));
        // A complete, matching selection is outlined; with only the first corner, that corner is
        // marked green.
        if (layout != null && layout.acceptsMotor(bound)) outline(server, player, layout);
        else if (data.contains("First")) mark(server, player, BlockPos.of(data.getLong("First")), GOOD);
    }

    /**
     * Draws the selection with particle lines. The bottom edge and both sides of the front curtain
     * run through the middle of its blocks. Then the footprint rectangle, covering every panel, is
     * drawn at the motor row and again 0.625 above it.
     */
    private static void outline(ServerLevel level, ServerPlayer player, ShutterLayout layout) {
        final BlockPos a = layout.base();
        // b is the far corner on the motor row at the back panel, so the min and max values span
        // the full width and depth.
        final BlockPos b = layout.at(layout.width() - 1, layout.height(), layout.depth() - 1);
        final double minX = Math.min(a.getX(), b.getX()), minZ = Math.min(a.getZ(), b.getZ());
        // Adding 1 reaches the outer face of the last block.
        final double maxX = Math.max(a.getX(), b.getX()) + 1, maxZ = Math.max(a.getZ(), b.getZ()) + 1;
        final double bottom = a.getY(), top = b.getY();
        final double centerZ = a.getZ() + 0.5, centerX = a.getX() + 0.5;
        if (layout.front().getAxis() == Direction.Axis.Z) {
            line(level, player, new net.minecraft.world.phys.Vec3(minX, bottom, centerZ), new net.minecraft.world.phys.Vec3(maxX, bottom, centerZ));
            line(level, player, new net.minecraft.world.phys.Vec3(minX, bottom, centerZ), new net.minecraft.world.phys.Vec3(minX, top, centerZ));
            line(level, player, new net.minecraft.world.phys.Vec3(maxX, bottom, centerZ), new net.minecraft.world.phys.Vec3(maxX, top, centerZ));
        } else {
            line(level, player, new net.minecraft.world.phys.Vec3(centerX, bottom, minZ), new net.minecraft.world.phys.Vec3(centerX, bottom, maxZ));
            line(level, player, new net.minecraft.world.phys.Vec3(centerX, bottom, minZ), new net.minecraft.world.phys.Vec3(centerX, top, minZ));
            line(level, player, new net.minecraft.world.phys.Vec3(centerX, bottom, maxZ), new net.minecraft.world.phys.Vec3(centerX, top, maxZ));
        }
        for (final double y : new double[]{top, top + 0.625D}) {
            line(level, player, new net.minecraft.world.phys.Vec3(minX, y, minZ), new net.minecraft.world.phys.Vec3(maxX, y, minZ));
            line(level, player, new net.minecraft.world.phys.Vec3(minX, y, maxZ), new net.minecraft.world.phys.Vec3(maxX, y, maxZ));
            line(level, player, new net.minecraft.world.phys.Vec3(minX, y, minZ), new net.minecraft.world.phys.Vec3(minX, y, maxZ));
            line(level, player, new net.minecraft.world.phys.Vec3(maxX, y, minZ), new net.minecraft.world.phys.Vec3(maxX, y, maxZ));
        }
    }

    private static void line(ServerLevel level, ServerPlayer player, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        // About 1.25 steps per block and at least one; a 4-block line gives 5 steps and 6
        // particles, including both ends.
        final int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) * 1.25D));
        for (int i = 0; i <= steps; i++) {
            final net.minecraft.world.phys.Vec3 point = a.lerp(b, i / (double) steps);
            // This overload sends the particle only to the given player and forces it to show at
            // long range; a count of 1 with zero spread places it exactly.
            level.sendParticles(player, GOOD, true, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    private static void mark(ServerLevel level, ServerPlayer player, BlockPos pos, DustParticleOptions particle) {
        // 20 particles are scattered up to 0.4 around the block center.
        level.sendParticles(player, particle, true, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0);
    }

    static void message(Player player, String id, Object... args) {
        // true shows the text in the action bar instead of the chat.
        player.displayClientMessage(Component.translatable(KEY + id, args), true);
    }

    private static ShutterLayout selected(CompoundTag data, Direction front) {
        // Null until both corners exist; between can also return null for a bad shape.
        return !data.contains("First") || !data.contains("Second") ? null
                : ShutterLayout.between(BlockPos.of(data.getLong("First")), BlockPos.of(data.getLong("Second")), front, depth(data));
    }

    private static BlockPos motor(CompoundTag data, Level level) {
        // A binding stored in another dimension reads as unbound.
        return !data.contains("Motor") || !data.getString("Dimension").equals(level.dimension().location().toString()) ? null : BlockPos.of(data.getLong("Motor"));
    }

    private static int depth(CompoundTag data) {
        // A missing Depth reads as 0 and clamps to 1; other stored values are clamped into 1 to
        // MAX_DEPTH.
        return Math.clamp(data.getInt("Depth"), 1, ShutterLayout.MAX_DEPTH);
    }

    private static CompoundTag read(ItemStack stack) {
        // Returns a copy of the stack's custom data, empty when absent, so edits to it are not
        // saved until they go through change.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void change(ItemStack stack, Consumer<CompoundTag> action) {
        // Applies action to a copy of the data and writes the result back onto the stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, action);
    }

    private static void clear(CompoundTag data) {
        // Depth is left in place, so the panel count survives clearing.
        for (final String key : List.of("Motor", "Dimension", "First", "Second")) data.remove(key);
    }
}
