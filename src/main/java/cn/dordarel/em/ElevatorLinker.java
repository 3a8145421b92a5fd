/*
 * Item that links elevator parts by right-clicking blocks and stores its selections in the stack's
 * custom data tag. Clicking a console without sneaking records that console's system, position and
 * dimension. Clicking a landing door or a call-button console then binds it to the recorded
 * console, and selected re-reads and rechecks that record each time it is used. Sneak-clicking any
 * other block marks the space on the clicked face and gathers up to ElevatorStops.LIMIT distinct
 * heights per dimension; selectedMarks reads these, and sneak-using in air clears them.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

final class ElevatorLinker extends Item {
    ElevatorLinker() { super(new Properties().stacksTo(1)); }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        var pos = context.getClickedPos();
        var state = context.getLevel().getBlockState(pos);
        // Escalators are handled first, so the linker toggles their direction whether or not the
        // player sneaks or has a selection.
        if (EscalatorBlock.kind(state) != null) return EscalatorBlock.toggleDirection(context.getLevel(), pos, state, context.getPlayer());
        var landing = state.getBlock() instanceof ElevatorLandingDoor;
        var controlBlock = state.getBlock() instanceof ElevatorConsole;
        // Plain clicks on other blocks pass through to normal use; only a sneaking player marks a
        // floor.
        if (!landing && !controlBlock && (context.getPlayer() == null || !context.getPlayer().isShiftKeyDown())) return InteractionResult.PASS;
        // The client side reports success without changing anything, and all edits happen on the
        // server.
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        if (landing) {
            if (!player.canInteractWithBlock(pos, 0) || !level.mayInteract(player, pos)) return InteractionResult.CONSUME;
            var data = ElevatorLandingDoor.at(level, ElevatorLandingDoor.anchor(pos, state));
            var selected = selected(player, stack);
            // Sneaking on a landing that is already linked unlinks it even with no console
            // selected; otherwise a valid selection is needed to bind.
            if (data != null && player.isShiftKeyDown() && data.linked()) data.unlink(player);
            else if (selected == null) ElevatorCabin.message(player, "link_select_first");
            else if (data != null) data.bind(player, selected);
            return InteractionResult.CONSUME;
        }
        if (!controlBlock) {
            // The mark is the block next to the clicked face; clicking the top of a block at y 64
            // marks y 65.
            var floor = pos.relative(context.getClickedFace());
            if (!player.getAbilities().mayBuild || !level.mayInteract(player, floor) || !level.isInWorldBounds(floor))
                return InteractionResult.CONSUME;
            var dimension = level.dimension().location().toString();
            var selection = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            var heights = new ArrayList<>(heights(selection, dimension));
            // A height already in the list is accepted even when the list is full, since it adds
            // nothing; a new height beyond LIMIT is refused.
            if (!heights.contains(floor.getY()) && heights.size() >= ElevatorStops.LIMIT) {
                ElevatorCabin.message(player, "marks_full", ElevatorStops.LIMIT);
                return InteractionResult.CONSUME;
            }
            if (!heights.contains(floor.getY())) heights.add(floor.getY());
            // Point and PointDimension are overwritten by each mark, so only the last clicked
            // position is kept while the heights accumulate.
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.putIntArray("Heights", heights);
                tag.put("Point", NbtUtils.writeBlockPos(floor));
                tag.putString("PointDimension", dimension);
            });
            ElevatorCabin.message(player, "point_selected", floor.getX(), floor.getY(), floor.getZ());
            return InteractionResult.CONSUME;
        }
        var console = ElevatorConsole.at(level, pos);
        if (console == null || !ElevatorConsole.canEdit(player, console)) { ElevatorCabin.message(player, "edit_owner"); return InteractionResult.CONSUME; }
        if (!ElevatorConsole.callButton(console.getBlockState())) {
            // A console without a system cannot be selected, so sneaking or an unset system opens
            // setup instead.
            if (!player.isShiftKeyDown() && console.system != null) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.putUUID("System", console.system);
                    tag.put("Controller", NbtUtils.writeBlockPos(pos));
                    tag.putString("Dimension", level.dimension().location().toString());
                });
                ElevatorCabin.message(player, "link_selected");
            } else ElevatorConsole.openSetup(player, console);
            return InteractionResult.CONSUME;
        }
        // The menu gets the selected console's stops and a preselected height: the button's saved
        // callY when it already belongs to that system, otherwise the button's own y. The chosen
        // height comes back through bind.
        var selected = selected(player, context.getItemInHand());
        if (selected == null) ElevatorCabin.message(player, "link_select_first");
        else PacketDistributor.sendToPlayer(player, new ElevatorNetwork.BindMenu(pos, selected.stops,
                selected.system.equals(console.system) ? console.callY : pos.getY()));
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // Only sneak-use clears the marks; the console selection keys System, Controller and
        // Dimension are left in place.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.remove("Point");
                tag.remove("PointDimension");
                tag.remove("Heights");
            });
            ElevatorCabin.message(player, "marks_cleared");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    record Marks(BlockPos point, List<Integer> heights) {}

    /**
     * Checks the main hand and then the off hand, and returns the first linker whose point lies in
     * the player's current dimension; with none, the point is null and the heights are empty.
     */
    static Marks selectedMarks(ServerPlayer player) {
        var dimension = player.serverLevel().dimension().location().toString();
        for (var stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (!stack.is(GeneratedMod.ELEVATOR_LINKER.get())) continue;
            var selection = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!dimension.equals(selection.getString("PointDimension"))) continue;
            var point = NbtUtils.readBlockPos(selection, "Point").orElse(null);
            if (point != null) return new Marks(point, heights(selection, dimension));
        }
        return new Marks(null, List.of());
    }

    private static List<Integer> heights(CompoundTag selection, String dimension) {
        // Heights saved in another dimension are ignored. Stored arrays are deduplicated in order
        // and cut to LIMIT, so [5, 5, 9] gives [5, 9].
        if (!dimension.equals(selection.getString("PointDimension"))) return List.of();
        var saved = selection.getIntArray("Heights");
        // Older selections only stored the point itself
        if (saved.length == 0) return NbtUtils.readBlockPos(selection, "Point").map(point -> List.of(point.getY())).orElse(List.of());
        return Arrays.stream(saved).distinct().limit(ElevatorStops.LIMIT).boxed().toList();
    }

    /**
     * Returns null unless the stack is a linker whose recorded dimension matches the player's, a
     * console still exists at the recorded position with the same system id, and the player may
     * edit it. A console whose system changed after selection no longer counts.
     */
    private static ElevatorControls selected(ServerPlayer player, ItemStack stack) {
        if (!stack.is(GeneratedMod.ELEVATOR_LINKER.get())) return null;
        var selection = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var level = player.serverLevel();
        if (!level.dimension().location().toString().equals(selection.getString("Dimension")) || !selection.hasUUID("System")) return null;
        var console = ElevatorConsole.at(level, NbtUtils.readBlockPos(selection, "Controller").orElse(null));
        return console != null && selection.getUUID("System").equals(console.system) && ElevatorConsole.canEdit(player, console) ? console : null;
    }

    static void bind(ServerPlayer player, BlockPos pos, int y) {
        var console = ElevatorConsole.at(player.serverLevel(), pos);
        // Every condition from the click is checked again here, because this call receives only a
        // position and a height.
        if (console == null || !ElevatorConsole.callButton(console.getBlockState()) || !ElevatorConsole.canEdit(player, console) || !player.canInteractWithBlock(pos, 0)) return;
        var selected = selected(player, player.getMainHandItem());
        // Falls back to the off hand when the main hand holds no valid selection.
        if (selected == null) selected = selected(player, player.getOffhandItem());
        if (selected == null) { ElevatorCabin.message(player, "link_select_first"); return; }
        // The height must be one of the selected console's stops; otherwise nothing changes.
        var stop = ElevatorStops.at(selected.stops, y);
        if (stop == null) { ElevatorCabin.message(player, "unknown_floor"); return; }
        // Binding also makes this player the button's owner and points its controller at the
        // selected console; setChanged marks the block entity to be saved.
        console.owner = player.getUUID();
        console.controller = selected.getBlockPos().immutable();
        console.system = selected.system;
        console.callY = y;
        console.setChanged();
        ElevatorCabin.message(player, "link_done", stop.name());
    }
}
