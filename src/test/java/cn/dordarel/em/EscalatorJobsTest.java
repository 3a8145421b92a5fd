/*
 * Tests escalator pieces end to end through a TestHost that runs a server and, for players joined
 * with play, a client. The run helper builds a chain north of LOWER, shifted east by x so that
 * runs at x 0 and x 5 share one level without touching. The route helper reads the linked route
 * from a piece's block entity. Each test opens its own host in the JUnit temp directory and closes
 * it with try-with-resources, so no blocks or players carry between tests. Tests tick the host
 * after placing or powering and before reading routes or the client level.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ES1–ES7: escalator pieces placed, chained, powered, reversed, ridden, broken and drawn. */
class EscalatorJobsTest {
    /**
     * Cell of the first lower piece; its iron base goes one below, at y 63, and the click on that
     * base puts the piece here.
     */
    static final BlockPos LOWER = new BlockPos(0, 64, 0);

    /**
     * JUnit gives each test a fresh directory, and every TestHost writes its world into it.
     */
    @TempDir
    Path dir;

    /**
     * Joins a server-side player far from the runs, at (40.5, 64, 40.5), with yaw 180, which faces
     * north (negative z), so every piece is placed facing north.
     */
    static ServerPlayer builder(TestHost host, String name) {
        ServerPlayer player = host.join(name);
        player.setPos(40.5, 64, 40.5);
        player.setYRot(180);
        return player;
    }

    /**
     * Uses one item of the given id on the top face of pos, so the piece is asked for at
     * pos.above(); the result is returned so that refusals such as FAIL can be asserted.
     */
    static InteractionResult use(ServerPlayer p, String id, BlockPos pos) {
        return TestHost.useOnTop(p, BlockJobsTest.stack(id, 1), pos);
    }

    /** Lower, slope, slope, upper looking north from LOWER; prefix "escalator_" or "escalator_single_". */
    static void run(ServerPlayer p, String prefix, int x, boolean upper) {
        // A wide run fills x and x + 1, so a spacing of 5 between runs leaves a gap of air.
        BlockPos lower = LOWER.offset(x, 0, 0);
        // Flag 3 both updates the neighbours and sends the change to clients; without the base
        // block the lower piece has nothing to be placed on.
        p.serverLevel().setBlock(lower.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        use(p, prefix + "lower", lower.below());
        // Each later click targets the piece before it; the tests show where the pieces land: the
        // first slope at (x, 64, -1), the second at (x, 65, -2) and the upper at (x, 65, -3).
        use(p, prefix + "slope", lower);
        use(p, prefix + "slope", lower.offset(0, 0, -1));
        if (upper) use(p, prefix + "upper", lower.offset(0, 1, -2));
    }

    /**
     * The position must hold an EscalatorData block entity or the call fails; the route it returns
     * may be null, as it is for a run with no upper piece in es3.
     */
    static EscalatorData.Route route(Level level, BlockPos pos) {
        return ((EscalatorData) level.getBlockEntity(pos)).route();
    }

    /**
     * Text of the newest chat message the player received; it throws if the player has received
     * none.
     */
    static String last(ServerPlayer p) {
        return p.messages.getLast().text().getString();
    }

    @Test
    void es1_placesALowerPiece() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host, "Steve");
            ServerLevel level = host.level();
            level.setBlock(LOWER.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            use(p, "escalator_lower", LOWER.below());
            // A wide lower piece fills two cells: the "left" lane at LOWER and the "right" lane
            // one block east.
            assertEquals("left", BlockJobsTest.value(level.getBlockState(LOWER), "lane"));
            assertEquals("right", BlockJobsTest.value(level.getBlockState(LOWER.offset(1, 0, 0)), "lane"));
            level.setBlock(new BlockPos(5, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // The single variant fills only its own cell, so the east neighbour at x 6 stays air.
            use(p, "escalator_single_lower", new BlockPos(5, 63, 0));
            assertEquals("single", BlockJobsTest.value(level.getBlockState(new BlockPos(5, 64, 0)), "lane"));
            assertTrue(level.getBlockState(new BlockPos(6, 64, 0)).isAir());
            // The clockwise cell is taken: nothing placed.
            level.setBlock(new BlockPos(10, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // Filling (11, 64, 0), the cell the right lane needs, makes the whole placement fail,
            // so no lone left half is left behind.
            level.setBlock(new BlockPos(11, 64, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            use(p, "escalator_lower", new BlockPos(10, 63, 0));
            assertTrue(level.getBlockState(new BlockPos(10, 64, 0)).isAir());
        }
    }

    @Test
    void es2_extendsTheRunToAnUpperPiece() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host, "Steve");
            ServerLevel level = host.level();
            run(p, "escalator_", 0, true);
            host.tick(1);
            // 3 matches the distance of the upper piece north of LOWER, from z 0 to z -3.
            assertEquals(3, route(level, LOWER).upper());
            // The right lane of the upper piece, one block up and three north of LOWER's column.
            assertEquals("escalator_upper", BlockJobsTest.id(level.getBlockState(new BlockPos(1, 65, -3))));
            // An upper piece cannot follow a lower one.
            level.setBlock(new BlockPos(10, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            use(p, "escalator_lower", new BlockPos(10, 63, 0));
            // Asking for an upper piece on top of a lone lower piece returns FAIL, and the cell it
            // would take stays air.
            assertEquals(InteractionResult.FAIL, use(p, "escalator_upper", new BlockPos(10, 64, 0)));
            assertTrue(level.getBlockState(new BlockPos(10, 64, -1)).isAir());
        }
    }

    @Test
    void es3_runsOnRedstone() {
        try (TestHost host = new TestHost(dir)) {
            // Uses play rather than builder, so a client player and client level exist and the
            // synced motion can be read there.
            ServerPlayer p = host.play("Steve");
            p.teleportTo(40.5, 64, 40.5);
            p.setYRot(180);
            host.tick(1);
            ServerLevel level = host.level();
            run(p, "escalator_single_", 0, true);
            run(p, "escalator_single_", 5, false);
            // Power goes to the cell just south of each lower piece (z + 1).
            level.setPowered(LOWER.offset(0, 0, 1), true);
            level.setPowered(LOWER.offset(5, 0, 1), true);
            host.tick(2);
            assertEquals(1, route(level, LOWER).motion());
            // The value 1 is read on both the server and the client, so this checks that the
            // powered state reaches the client copy of the block entity.
            assertEquals(1, route(Minecraft.getInstance().level, LOWER).motion());
            // Without an upper piece there is no route to run.
            assertNull(route(level, LOWER.offset(5, 0, 0)));
            // Reversed, the powered run goes down.
            p.setShiftKeyDown(true);
            // A sneaking click with an empty hand on the lower piece flips the direction; es4
            // checks the message this click sends.
            TestHost.useOnTop(p, ItemStack.EMPTY, LOWER);
            host.tick(1);
            assertEquals(-1, route(Minecraft.getInstance().level, LOWER).motion());
        }
    }

    @Test
    void es4_togglesDirection() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host, "Steve");
            run(p, "escalator_", 0, true);
            p.setShiftKeyDown(true);
            // A sneaking click on the right lane of the wide lower piece also flips the run, and
            // the message reports the new direction, here down.
            TestHost.useOnTop(p, ItemStack.EMPTY, LOWER.offset(1, 0, 0));
            assertEquals(Component.translatable("message.em_electronics_mod.escalator.down").getString(), last(p));
            // A linker click on a slope piece toggles too.
            TestHost.useOnTop(p, new ItemStack(GeneratedMod.ELEVATOR_LINKER.get()), LOWER.offset(0, 0, -1));
            assertEquals(Component.translatable("message.em_electronics_mod.escalator.up").getString(), last(p));
            // An upper piece on its own has no lower piece to turn.
            p.setShiftKeyDown(false);
            host.level().setBlock(new BlockPos(10, 63, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // Sneak is released first so that this click places a piece instead of toggling; the
            // upper piece is placed alone on a fresh base.
            use(p, "escalator_upper", new BlockPos(10, 63, 0));
            p.setShiftKeyDown(true);
            TestHost.useOnTop(p, ItemStack.EMPTY, new BlockPos(10, 64, 0));
            assertEquals(Component.translatable("message.em_electronics_mod.escalator.unlinked").getString(), last(p));
        }
    }

    @Test
    void es5_carriesARider() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = host.play("Steve");
            p.teleportTo(40.5, 64, 40.5);
            p.setYRot(180);
            host.tick(1);
            run(p, "escalator_single_", 0, true);
            host.level().setPowered(LOWER.offset(0, 0, 1), true);
            LocalPlayer rider = Minecraft.getInstance().player;
            // Up: from the lower landing to the top.
            p.teleportTo(0.5, 65, 0.6);
            // 200 ticks is 10 seconds at 20 ticks per second, enough to cover the whole run.
            host.tick(200);
            // The rider is the client player, so these checks read the position the client ends
            // with: the top surface of the y-65 upper piece, past the second slope at z -2.
            assertEquals(66, rider.getY(), 1e-3);
            assertTrue(rider.getZ() < -2.2, "z " + rider.getZ());
            // Flying: not carried.
            p.getAbilities().flying = true;
            p.teleportTo(0.5, 65, 0.6);
            host.tick(20);
            // After 20 ticks of flying, the position still equals the teleport spot exactly, so no
            // movement at all was applied.
            assertEquals(new Vec3(0.5, 65, 0.6), rider.position());
            // Down: from the top back to the lower landing.
            p.getAbilities().flying = false;
            p.setShiftKeyDown(true);
            TestHost.useOnTop(p, ItemStack.EMPTY, LOWER);
            // Sneak is released after the toggle so the rider stands normally during the downward
            // ride.
            p.setShiftKeyDown(false);
            // Starts on top of the upper piece (y 66) near its north end, then checks arrival at
            // the lower landing: y 65 and z past 0.7.
            p.teleportTo(0.5, 66, -2.6);
            host.tick(200);
            assertEquals(65, rider.getY(), 1e-3);
            assertTrue(rider.getZ() > 0.7, "z " + rider.getZ());
        }
    }

    @Test
    void es6_breakingAWideHalfRemovesBoth() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host, "Steve");
            ServerLevel level = host.level();
            run(p, "escalator_", 0, false);
            // Destroying the right lane of the first slope also clears its left lane at x 0.
            p.gameMode.destroyBlock(new BlockPos(1, 64, -1));
            assertTrue(level.getBlockState(new BlockPos(0, 64, -1)).isAir());
            p.gameMode.destroyBlock(LOWER);
            assertTrue(level.getBlockState(LOWER.offset(1, 0, 0)).isAir());
            // The second slope at (0, 65, -2) survives: breaking one piece removes only that
            // piece's two lanes.
            assertTrue(level.getBlockState(new BlockPos(0, 65, -2)).getBlock() instanceof EscalatorBlock);
        }
    }

    /** The stand-in's models hold no quads, so this pose stack records each box the renderer stretches: its size and place. */
    static final class BoxRecorder extends PoseStack {
        /**
         * A copy of the pose after each scale call; the copy is needed because the stack's own
         * matrix keeps changing after the call.
         */
        final List<Matrix4f> boxes = new ArrayList<>();

        @Override
        public void scale(float x, float y, float z) {
            // The box is recorded after the scale is applied, so the matrix carries both the place
            // and the size of the box.
            super.scale(x, y, z);
            boxes.add(new Matrix4f(last().pose()));
        }

        /** The boxes of one material thickness (y size), e.g. 0.027 for step treads. */
        List<Matrix4f> thick(double y) {
            // getScale gives the lengths of the matrix columns, so a rotated box still reports its
            // true thickness; 1e-4 absorbs float error.
            return boxes.stream().filter(m -> Math.abs(m.getScale(new Vector3f()).y - y) < 1e-4).toList();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void es7_drawsSingleAndWideRuns() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = host.play("Steve");
            p.teleportTo(40.5, 64, 40.5);
            p.setYRot(180);
            host.tick(1);
            run(p, "escalator_", 0, true);
            run(p, "escalator_single_", 5, true);
            // Only the wide run at x 0 is powered; the single run at x 5 stays stopped.
            host.level().setPowered(LOWER.offset(0, 0, 1), true);
            host.tick(3);
            // The renderer is taken from the mod's registered providers, which are stored untyped;
            // this cast is why the method suppresses unchecked warnings.
            var provider = (BlockEntityRendererProvider<EscalatorData>) ModLoader.renderers.blockEntityRenderers.get(GeneratedMod.ESCALATOR_DATA.get());
            BlockEntityRenderer<EscalatorData> renderer = provider.create(new BlockEntityRendererProvider.Context());
            Level level = Minecraft.getInstance().level;
            // Two four-piece runs: the wide one has 4 × 2 = 8 block entities and the single one 4,
            // for 12 in all.
            assertEquals(12, level.blockEntityMap.values().stream().filter(EscalatorData.class::isInstance).count());
            // The wide run is powered, the single one stopped: frames half a tick apart, lower pieces of each.
            BoxRecorder[][] frames = new BoxRecorder[2][2];
            for (int run = 0; run < 2; run++)
                for (int f = 0; f < 2; f++) {
                    frames[run][f] = new BoxRecorder();
                    // The partial tick is 0 and then 0.5, giving two frames half a tick apart;
                    // 0xF000F0 is full packed light, sky 15 and block 15.
                    renderer.render((EscalatorData) level.getBlockEntity(LOWER.offset(run * 5, 0, 0)), f * 0.5F, frames[run][f], new MultiBufferSource.BufferSource(), 0xF000F0, 0);
                }
            BoxRecorder running = frames[0][0], stopped = frames[1][0];
            assertFalse(running.thick(0.027).isEmpty() || stopped.thick(0.027).isEmpty(), "step treads drawn");
            // In the powered run the step positions depend on the partial tick, so the treads
            // differ between the two frames; in the stopped run they match.
            assertNotEquals(running.thick(0.027), frames[0][1].thick(0.027), "the running run's steps move");
            assertEquals(stopped.thick(0.027), frames[1][1].thick(0.027), "the stopped run's steps stay");
            // Status light (0.005 thick): a red 0.096 plate when stopped, a green 0.03 bar and three crossbars when running.
            assertEquals(List.of(0.096f), stopped.thick(0.005).stream().map(m -> m.getScale(new Vector3f()).x).toList());
            // Widths are rounded to three decimals because the scales read back from the matrices
            // carry float error.
            assertEquals(List.of(0.03f, 0.034f, 0.072f, 0.11f), running.thick(0.005).stream().map(m -> Math.round(m.getScale(new Vector3f()).x * 1000) / 1000f).toList());
        }
    }
}
