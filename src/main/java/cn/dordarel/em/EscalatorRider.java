/*
 * Carries the local player along a moving escalator on the client, moving them each tick by the
 * step travel and the change in footing height. A track clock for each level, advanced at the
 * start of every client level tick, supplies tick counts and step sizes, and is rebuilt whenever
 * the level object changes. The player tick handler finds an escalator section under the feet and
 * checks lane width, boarding range and that the player stands on the current footing, then calls
 * carry. isCarrying and collisionPartial read the player and tick recorded by the latest
 * prediction.
 */
package cn.dordarel.em;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT)
public final class EscalatorRider {
    /**
     * Shrinks the player box before picking block positions, so a box face lying exactly on a
     * block boundary does not pull in the neighbouring block.
     */
    private static final double EDGE_EPSILON = 1.0E-7;
    private static WeakReference<Level> clockLevel = new WeakReference<>(null);
    private static EscalatorTrack.ClientClock clock;
    private static WeakReference<Player> predicted = new WeakReference<>(null);
    private static long predictedAt;
    /**
     * Control block and clock tick of the last successful carry; they let a player who left the
     * ground keep riding on the next tick.
     */
    private static WeakReference<EscalatorData> lastRide = new WeakReference<>(null);
    private static long lastRideAt;
    /**
     * Set only inside carry, around the collision check and move.
     */
    private static EscalatorData carrying;

    private EscalatorRider() {
    }

    /**
     * Compares levels by identity; a new level gets a fresh clock at its game time and clears the
     * predicted player and last ride, whose ticks were counted on the old clock.
     */
    static EscalatorTrack.ClientClock clientClock(Level level) {
        if (clockLevel.get() != level) {
            clockLevel = new WeakReference<>(level);
            clock = new EscalatorTrack.ClientClock(level.getGameTime());
            predicted = new WeakReference<>(null);
            lastRide = new WeakReference<>(null);
        }
        return clock;
    }

    @SubscribeEvent
    public static void advanceTrackClock(LevelTickEvent.Pre event) {
        Level level = event.getLevel();
        // Runs before the level tick, so the clock advances to game time plus one, and only on the
        // client while the tick rate runs normally.
        if (level.isClientSide && level.tickRateManager().runsNormally()) {
            clientClock(level).advance(level.getGameTime() + 1);
        }
    }

    static boolean isCarrying(Entity entity, EscalatorData.Route route) {
        return carrying == route.control() && predicted.get() == entity;
    }

    /**
     * Returns 1.0 only for the local player predicted on the current clock tick, otherwise 0.0,
     * including for null or server-side entities.
     */
    static double collisionPartial(Entity entity) {
        return entity != null
                && entity.level().isClientSide
                && predicted.get() == entity
                && clientClock(entity.level()).ticks() == predictedAt ? 1.0 : 0.0;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        Level level = player.level();
        if (!level.isClientSide
                || !player.isLocalPlayer()
                || !level.tickRateManager().runsNormally()) {
            return;
        }

        EscalatorTrack.ClientClock trackClock = clientClock(level);
        // A new player object drops the last ride, so recovery cannot carry over from another
        // player object.
        if (predicted.get() != player) {
            predicted = new WeakReference<>(player);
            lastRide = new WeakReference<>(null);
        }
        predictedAt = trackClock.ticks();
        double verticalSpeed = player.getDeltaMovement().y;
        if (!player.isAlive()
                || player.isSpectator()
                || player.isPassenger()
                || player.isSleeping()
                || player.getAbilities().flying
                || player.isFallFlying()
                || verticalSpeed > 0.05) {
            return;
        }
        // A player carried on the previous tick and falling no faster than 0.09 may still be
        // carried while off the ground.
        boolean recentRide = lastRideAt == predictedAt - 1
                && verticalSpeed >= -0.09;
        if (!player.onGround() && !recentRide) return;

        AABB bounds = player.getBoundingBox();
        // Scans the columns under the shrunk box, from two blocks below the feet up to the feet.
        BlockPos min = BlockPos.containing(bounds.minX + EDGE_EPSILON,
                bounds.minY - 2.0, bounds.minZ + EDGE_EPSILON);
        BlockPos max = BlockPos.containing(bounds.maxX - EDGE_EPSILON,
                bounds.minY, bounds.maxZ - EDGE_EPSILON);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!(level.getBlockEntity(pos) instanceof EscalatorData section)) continue;
            EscalatorData.Route route = section.route();
            if (route == null || route.motion() == 0) continue;
            EscalatorData control = route.control();
            Direction direction = route.facing();
            boolean alongX = direction.getStepX() != 0;
            BlockPos anchor = control.getBlockPos();
            boolean wide = control.getBlockState().getValue(EscalatorBlock.LANE)
                    == EscalatorBlock.Lane.LEFT;
            double across = EscalatorBlock.across(anchor, direction,
                    player.getX(), player.getZ());
            // A LEFT lane spans two blocks across from the control anchor and any other lane one;
            // the player's centre must stay at least SIDE inside that span.
            if (across < EscalatorTrack.SIDE || across > (wide ? 2 : 1) - EscalatorTrack.SIDE) continue;

            int upper = route.upper();
            int motion = route.motion();
            double t = EscalatorBlock.along(anchor, direction,
                    player.getX(), player.getZ());
            if (!EscalatorTrack.inBoardingRange(t, upper, motion)) continue;
            // Footing is sampled at the box's front face toward the positive along direction, not
            // at its centre.
            double edge = t + (alongX ? bounds.getXsize() : bounds.getZsize()) * 0.5 - EDGE_EPSILON;
            double deck = anchor.getY() + 1.0;
            boolean ramp = EscalatorBlock.isRamp(control.getBlockState());
            double oldY = deck + footing(ramp, edge, route.phase(0.0), upper);
            boolean recovering = recentRide && lastRide.get() == control;
            // The player must stand within 0.02 of the current footing, or within 0.1 when
            // recovering a ride on this same control; otherwise the section is skipped.
            if ((!player.onGround() && !recovering)
                    || Math.abs(player.getY() - oldY) > (recovering ? 0.1 : 0.02)) {
                continue;
            }
            // Travel is signed motion times SPEED times the clock's next step, and the new height
            // is the footing at the moved edge with phase argument 1.
            double travel = motion * EscalatorTrack.SPEED
                    * trackClock.nextStep();
            double newY = deck
                    + footing(ramp, edge + travel, route.phase(1.0), upper);
            if (carry(player, route, direction.getStepX() * travel,
                    direction.getStepZ() * travel, newY - player.getY())) {
                lastRide = new WeakReference<>(control);
                lastRideAt = predictedAt;
            }
            // Only the first qualifying section is used each tick, whether or not the carry
            // succeeded.
            return;
        }
    }

    private static double footing(boolean ramp, double edge, double phase, int upper) {
        return ramp
                ? EscalatorTrack.rampFooting(edge, upper)
                : EscalatorTrack.surface(edge, phase, upper);
    }

    /**
     * Returns true only when the moved box, shrunk by 1e-6, is free of collisions and the move
     * lands within 1e-5 of the target (squared distance 1e-10). On success it marks the player
     * grounded, resets fall distance and keeps horizontal velocity. It caps vertical velocity at
     * -0.01, so the next tick passes the upward-speed exit check.
     */
    private static boolean carry(Player player,
                                 EscalatorData.Route route,
                                 double dx,
                                 double dz,
                                 double dy) {
        Vec3 before = player.position();
        Vec3 velocity = player.getDeltaMovement();
        Vec3 movement = new Vec3(dx, dy, dz);
        carrying = route.control();
        try {
            if (!player.level().noCollision(player,
                    player.getBoundingBox().move(movement).deflate(1.0E-6))) {
                return false;
            }
            player.move(MoverType.SHULKER_BOX, movement);
        } finally {
            // The finally block clears carrying even if move throws, so isCarrying cannot stay
            // true after the call.
            carrying = null;
        }
        if (player.position().distanceToSqr(before.add(movement)) > 1.0E-10) {
            return false;
        }
        player.setOnGroundWithMovement(true, movement);
        player.resetFallDistance();
        player.setDeltaMovement(velocity.x, Math.min(-0.01, velocity.y), velocity.z);
        return true;
    }
}
