// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (Minecraft 1.21.1).
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

// Places into the clicked block when it can be replaced, else into the block beside the clicked face.
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        relativePos = hit.getBlockPos().relative(hit.getDirection());
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }
    public BlockPlaceContext(UseOnContext context) { this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult()); }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
    // All six directions, the one the player looks along most first; placing against a face puts that face's opposite first.
    public Direction[] getNearestLookingDirections() {
        Direction[] order = Direction.values();
        Player player = getPlayer();
        if (player != null) {
            double yaw = Math.toRadians(player.getYRot()), pitch = Math.toRadians(player.getXRot());
            double x = -Math.sin(yaw) * Math.cos(pitch), y = -Math.sin(pitch), z = Math.cos(yaw) * Math.cos(pitch);
            Arrays.sort(order, Comparator.comparingDouble(d -> -(d.getStepX() * x + d.getStepY() * y + d.getStepZ() * z)));
        }
        if (replaceClicked) return order;
        Direction against = getClickedFace().getOpposite();
        Direction[] result = new Direction[6];
        result[0] = against;
        int i = 1;
        for (Direction d : order) if (d != against) result[i++] = d;
        return result;
    }
}
