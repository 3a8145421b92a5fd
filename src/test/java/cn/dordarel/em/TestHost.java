package cn.dordarel.em;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

/** Test helper: the mod loaded as NeoForge loads it, a server on a temporary world folder, and the client. */
final class TestHost implements AutoCloseable {
    final Path dir;
    MinecraftServer server;

    TestHost(Path dir) {
        ModLoader.load(GeneratedMod.class);
        this.dir = dir;
        Minecraft.getInstance().gameDirectory = dir.resolve("game").toFile();
        start();
    }

    private void start() {
        server = new MinecraftServer(dir.resolve("world"));
        server.start();
    }

    ServerLevel level() {
        return server.overworld();
    }

    ServerPlayer join(String name) {
        return server.getPlayerList().join(name);
    }

    /** Joins and plays as this player on the client. */
    ServerPlayer play(String name) {
        ServerPlayer player = join(name);
        Minecraft.getInstance().join(player);
        tick(1);
        return player;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** The player uses the stack in the main hand on a face of a block, clicking at the given point. */
    static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    /** The player uses the stack on the top face of a block, at its centre. */
    static InteractionResult useOnTop(ServerPlayer player, ItemStack stack, BlockPos pos) {
        return useOn(player, stack, pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0));
    }

    /** The text the client's current screen draws in one frame. */
    static List<String> screenText() {
        GuiGraphics frame = Minecraft.getInstance().renderFrame();
        return frame.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    /** Saves and stops the server, then starts a new one on the same world folder. */
    void restart() {
        close();
        start();
    }

    @Override
    public void close() {
        Minecraft.getInstance().disconnect();
        server.save();
        server.stop();
    }
}
