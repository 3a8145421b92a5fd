// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): one client per JVM playing on the stand-in server; input and frames come from tests.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public File gameDirectory = new File(System.getProperty("host.gameDirectory", "run"));
    public final Font font = new Font(id -> null, false);
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private ServerLevel source;
    private int teleports, messages;
    private float pushedYRot, pushedXRot;
    private boolean pushedShift;
    private double mouseX, mouseY;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerPlayer serverPlayer() { return serverPlayer; }
    public boolean hasSingleplayerServer() { return serverPlayer != null; }
    /**
     * A new target on each call; the real client returns its one main render target.
     */
    public RenderTarget getMainRenderTarget() { return new RenderTarget(window.getWidth(), window.getHeight()); }
    /**
     * Always queued until the next tick(); the real client runs the task at once when called on
     * its own thread outside another task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return ((TextureAtlas) textureManager.getTexture(atlas))::getSprite;
    }

    // Screens

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // Null stays null here; the real setScreen shows the title screen instead when no level is
        // loaded.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void resizeWindow(int width, int height, double guiScale) {
        window.resize(width, height, guiScale);
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public GuiGraphics renderFrame() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 0);
        graphics.flush();
        return graphics;
    }

    // Input, in GUI coordinates and GLFW codes.

    public void mouseClick(double x, double y, int button) {
        // Press and release arrive in one call; the real mouse handler gets them from separate
        // GLFW callbacks.
        mouseMove(x, y);
        if (screen != null) screen.mouseClicked(x, y, button);
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    // Press at the start, drag in steps to the end, release there.
    public void mouseDrag(double fromX, double fromY, double toX, double toY, int button) {
        mouseMove(fromX, fromY);
        if (screen != null) screen.mouseClicked(fromX, fromY, button);
        for (int step = 1; step <= 4 && screen != null; step++) {
            double x = fromX + (toX - fromX) * step / 4, y = fromY + (toY - fromY) * step / 4;
            double dx = x - mouseX, dy = y - mouseY;
            mouseMove(x, y);
            screen.mouseDragged(x, y, button, dx, dy);
        }
        if (screen != null) screen.mouseReleased(toX, toY, button);
    }

    public void mouseScroll(double x, double y, double amount) {
        mouseMove(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    private void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseMoved(x, y);
    }

    public void keyPress(int key, int modifiers) {
        if (screen != null) {
            Screen target = screen;
            // Scancode is always 0; real key callbacks pass the platform scancode.
            target.keyPressed(key, 0, modifiers);
            target.keyReleased(key, 0, modifiers);
            return;
        }
        for (KeyMapping mapping : ModLoader.KEY_MAPPINGS) {
            if (mapping.getKey().getType() != InputConstants.Type.KEYSYM || mapping.getKey().getValue() != key) continue;
            mapping.setDown(true);
            mapping.setDown(false);
        }
    }

    public void typeText(String text) {
        // Modifiers are always 0; real char callbacks pass the held modifier keys.
        for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
    }

    // Playing on the stand-in server

    public void join(ServerPlayer player) {
        disconnect();
        serverPlayer = player;
        connection = new ClientPacketListener();
        gameMode = new MultiPlayerGameMode(this);
        messages = 0;
        copyLevel();
        syncPlayers();
    }

    public void disconnect() {
        if (screen != null) setScreen(null);
        level = null;
        this.player = null;
        connection = null;
        gameMode = null;
        serverPlayer = null;
        source = null;
    }

    private HolderLookup.Provider registries() { return source.registryAccess(); }

    private void copyLevel() {
        source = serverPlayer.serverLevel();
        level = new ClientLevel(source.dimension());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        player.load(serverPlayer.saveWithoutId(new CompoundTag()));
        player.setId(serverPlayer.getId());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        teleports = serverPlayer.teleports;
        pushedYRot = serverPlayer.getYRot();
        pushedXRot = serverPlayer.getXRot();
        pushedShift = serverPlayer.isShiftKeyDown();
        level.addFreshEntity(player);
        syncLevel();
    }

    // One server tick: copy what changed to the client, then run a client tick and send the player's own movement back.
    public void afterServerTick(MinecraftServer server) {
        // Server state is copied straight into client objects here; the real client learns it only
        // from network packets.
        if (serverPlayer == null || serverPlayer.server != server) return;
        if (!server.getPlayerList().getPlayers().contains(serverPlayer)) {
            disconnect();
            return;
        }
        if (serverPlayer.serverLevel() != source) copyLevel(); else syncLevel();
        syncPlayers();
        tick();
        if (serverPlayer == null || player == null) return;
        serverPlayer.setPos(player.getX(), player.getY(), player.getZ());
        serverPlayer.setYRot(pushedYRot = player.getYRot());
        serverPlayer.setXRot(pushedXRot = player.getXRot());
        serverPlayer.setShiftKeyDown(pushedShift = player.isShiftKeyDown());
    }

    private void syncLevel() {
        level.setGameTime(source.getGameTime());
        level.setDayTime(source.getDayTime());
        level.setWeather(source.isRaining(), source.isThundering());
        for (BlockPos pos : List.copyOf(level.blockMap.keySet())) if (!source.blockMap.containsKey(pos)) setClientBlock(pos, null);
        for (Map.Entry<BlockPos, BlockState> entry : source.blockMap.entrySet())
            if (level.blockMap.get(entry.getKey()) != entry.getValue()) setClientBlock(entry.getKey(), entry.getValue());
        for (BlockPos pos : List.copyOf(source.blockUpdates)) {
            BlockEntity server = source.getBlockEntity(pos), client = level.getBlockEntity(pos);
            ClientboundBlockEntityDataPacket packet = server == null ? null : server.getUpdatePacket();
            if (packet != null && client != null) client.onDataPacket(connection.getConnection(), packet, registries());
        }
        source.blockUpdates.clear();
        Map<Integer, Entity> copies = new HashMap<>();
        for (Entity entity : List.copyOf(level.entityList)) if (entity != player) copies.put(entity.getId(), entity);
        for (Entity entity : source.entityList) {
            if (entity == serverPlayer || entity.isRemoved()) continue;
            Entity copy = copies.remove(entity.getId());
            if (copy == null) copy = copyEntity(entity);
            if (copy == null) continue;
            copy.lerpTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), 3);
            copy.setShiftKeyDown(entity.isShiftKeyDown());
            copy.getEntityData().copyFrom(entity.getEntityData());
        }
        for (Entity gone : copies.values()) gone.discard();
    }

    private void setClientBlock(BlockPos pos, BlockState state) {
        BlockEntity old = level.getBlockEntity(pos);
        if (state == null) level.blockMap.remove(pos); else level.blockMap.put(pos, state);
        if (old != null && (state == null || !state.hasBlockEntity() || old.getBlockState().getBlock() != state.getBlock())) level.removeBlockEntity(pos);
        else if (old != null) old.setBlockState(state);
        BlockEntity server = source.getBlockEntity(pos);
        if (state != null && server != null && level.getBlockEntity(pos) == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity copy = block.newBlockEntity(pos, state);
            if (copy == null) return;
            copy.setLevel(level);
            copy.handleUpdateTag(server.getUpdateTag(registries()), registries());
            level.setBlockEntity(copy);
        }
    }

    private Entity copyEntity(Entity entity) {
        Entity copy = entity instanceof Player other ? new RemotePlayer(level, other.getGameProfile()) : entity.getType().create(level);
        if (copy == null) return null;
        copy.load(entity.saveWithoutId(new CompoundTag()));
        copy.setId(entity.getId());
        level.addFreshEntity(copy);
        return copy;
    }

    private void syncPlayers() {
        connection.update(serverPlayer.server.getPlayerList().getPlayers());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = serverPlayer.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, player.getInventory().getItem(slot))) player.getInventory().setItem(slot, stack.copy());
        }
        player.getInventory().selected = serverPlayer.getInventory().selected;
        player.setGameMode(serverPlayer.gameMode());
        var from = serverPlayer.getAbilities();
        var to = player.getAbilities();
        to.invulnerable = from.invulnerable;
        to.flying = from.flying;
        to.mayfly = from.mayfly;
        to.instabuild = from.instabuild;
        to.mayBuild = from.mayBuild;
        int permission = 0;
        while (permission < 4 && serverPlayer.hasPermissions(permission + 1)) permission++;
        player.setPermissionLevel(permission);
        player.getEntityData().copyFrom(serverPlayer.getEntityData());
        // Stands in for the real player-position packet: the client is moved only when the server
        // counted a new teleport, otherwise its own movement stands.
        if (teleports != serverPlayer.teleports) {
            teleports = serverPlayer.teleports;
            player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        }
        if (serverPlayer.getYRot() != pushedYRot) player.setYRot(serverPlayer.getYRot());
        if (serverPlayer.getXRot() != pushedXRot) player.setXRot(serverPlayer.getXRot());
        if (serverPlayer.isShiftKeyDown() != pushedShift) player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        for (; messages < serverPlayer.messages.size(); messages++) {
            ServerPlayer.Message message = serverPlayer.messages.get(messages);
            player.displayClientMessage(message.text(), message.actionBar());
        }
    }

    // One client tick.
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NetworkRegistry.deliverToClient(this);
        if (level != null) level.tick();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
