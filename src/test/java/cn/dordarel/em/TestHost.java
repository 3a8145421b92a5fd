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

    /**
     * Plays as this player (joining it unless online) with a phone in slot 0 and its per-player setup done (reduced
     * motion), after one client tick with no player (as between two sessions), and opens the phone on HOME (G, Enter).
     */
    ServerPlayer playWithPhone(String name) throws java.io.IOException {
        Minecraft mc = Minecraft.getInstance();
        mc.disconnect();
        mc.tick();
        ServerPlayer online = server.getPlayerList().getPlayerByName(name), player = online != null ? online : join(name);
        mc.join(player);
        tick(1);
        Path file = dir.resolve("game/config/generated_mod_phone_players/" + player.getUUID() + ".properties");
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file, "reducedMotion=true\n");
        player.getInventory().setItem(0, new ItemStack(GeneratedMod.PHONE.get()));
        tick(1);
        mc.keyPress(org.lwjgl.glfw.GLFW.GLFW_KEY_G, 0);
        tick(2);
        mc.keyPress(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0);
        tick(1);
        return player;
    }

    /** Clicks the first text the client's screen draws exactly so, then ticks once. */
    void tap(String label) {
        GuiGraphics.Text at = Minecraft.getInstance().renderFrame().texts.stream().filter(t -> t.text().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError(label + " not in " + screenText()));
        Minecraft.getInstance().mouseClick(at.x() + 2, at.y() + 2, 0);
        tick(1);
    }

    /** Saves and stops the server, then starts a new one on the same world folder. */
    void restart() {
        close();
        start();
    }

    /**
     * The phone as on a new start of the client: its settings files (and custom wallpapers) are read again
     * from the game directory on the next client tick, and no notification, recent app or home page turn is left
     * (the JVM keeps these once read).
     */
    static void newPhoneRun() throws ReflectiveOperationException {
        for (String name : List.of("settingsLoaded", "customWallpapersLoaded", "personalSetupComplete", "personalPlayer", "legacyAppearance", "trackedPage", "currentPageIndex", "largeText")) {
            java.lang.reflect.Field field = PhoneScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
        }
        java.lang.reflect.Field recents = PhoneScreen.class.getDeclaredField("RECENTS");
        recents.setAccessible(true);
        ((List<?>) recents.get(null)).clear();
        PhoneNotificationCenter.clear();
    }

    @Override
    public void close() {
        Minecraft.getInstance().disconnect();
        server.save();
        server.stop();
    }
}
