/*
 * Runs the mod headless from start to finish: loads GeneratedMod, starts a server on the world
 * folder named by the first argument, joins one player with the phone in inventory slot 0, presses
 * G on the client, ticks five more times, then prints the open screen's class name and each text
 * of one rendered frame before shutting down.
 */
package example;

import java.nio.file.Path;

import cn.dordarel.em.GeneratedMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import org.lwjgl.glfw.GLFW;

/** Does the host's part: loads the mod, starts a world with one player carrying a phone, presses G and prints the phone. */
public final class PhoneExample {
    public static void main(String[] args) {
        ModLoader.load(GeneratedMod.class);
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        server.start();
        ServerPlayer steve = server.getPlayerList().join("Steve");
        steve.getInventory().setItem(0, new ItemStack(GeneratedMod.PHONE.get()));
        Minecraft client = Minecraft.getInstance();
        client.join(steve);
        server.tick();
        client.keyPress(GLFW.GLFW_KEY_G, 0);
        for (int i = 0; i < 5; i++) server.tick();
        // Prints none when no screen is open after the key press and the five ticks.
        System.out.println("Screen: " + (client.screen == null ? "none" : client.screen.getClass().getSimpleName()));
        GuiGraphics frame = client.renderFrame();
        for (GuiGraphics.Text text : frame.texts) System.out.println(text.text());
        client.disconnect();
        server.stop();
    }
}
