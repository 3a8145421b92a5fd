/*
 * Client-side glue for the elevator: it opens elevator screens from network payloads, forwards
 * use-key clicks aimed at a cabin to the server, and registers the cabin and block-entity
 * renderers plus the extra models they draw. The static screen methods act on the client's
 * Minecraft instance, and saveResult reaches a screen only while an ElevatorScreen is open.
 * interact asks ElevatorCabin.target what the player is aiming at and sends an ElevatorNetwork.Use
 * packet in place of the vanilla click. The nested Registration class listens on the mod bus,
 * where the renderer and model registration events fire.
 */
package cn.dordarel.em;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT)
public final class ElevatorClient {
    /**
     * Each location resolves to em_electronics_mod:block/elevator_<name>, for example STEEL to
     * block/elevator_satin_steel; these standalone models are baked only because models()
     * registers each of them.
     */
    static final ModelResourceLocation STEEL = model("satin_steel");
    static final ModelResourceLocation DOOR_STEEL = model("door_steel");
    static final ModelResourceLocation FLOOR = model("pale_floor");
    static final ModelResourceLocation LIGHT = model("ceiling_light");
    static final ModelResourceLocation DARK = model("dark_trim");
    static final ModelResourceLocation DISPLAY = model("display");
    static final ModelResourceLocation LANDING_TRIM = model("landing_trim");
    static final ModelResourceLocation GLASS = model("glass_surface");

    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "block/elevator_" + name));
    }

    static void setup(ElevatorNetwork.Setup setup) {
        Minecraft.getInstance().setScreen(new ElevatorScreen(setup));
    }

    static void saveResult(ElevatorNetwork.SaveResult result) {
        // A result that arrives after the player has closed the setup screen is dropped.
        if (Minecraft.getInstance().screen instanceof ElevatorScreen screen) screen.saveResult(result);
    }

    static void decorate(ElevatorNetwork.DecorMenu menu) {
        Minecraft.getInstance().setScreen(new ElevatorDecorScreen(menu));
    }

    static void bind(ElevatorNetwork.BindMenu bind) {
        // The bind prompt reuses ElevatorScreen with a callback: the height the player picks is
        // sent back as a Bind packet for the same block position.
        Minecraft.getInstance().setScreen(new ElevatorScreen("bind_title", bind.stops(), bind.suggestedY(),
                y -> PacketDistributor.sendToServer(new ElevatorNetwork.Bind(bind.pos(), y))));
    }

    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the main-hand pass of the use key is handled; attack, pick-block and off-hand
        // triggers are left to vanilla.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.isSpectator())
            return;
        ElevatorCabin.Target target = ElevatorCabin.target(player);
        // A hit on a cabin tile that is not the panel counts only when a tile index was hit, the
        // player sneaks and the player's eyes are inside the cabin's room box; otherwise vanilla
        // use goes ahead.
        if (target == null || !target.panel() && (target.tile() < 0 || !player.isShiftKeyDown()
                || !target.cabin().roomBox().contains(player.getEyePosition())))
            return;
        // A panel hit on no key acts only while sneaking; without sneaking the click falls through
        // to vanilla use.
        if (target.panel() && target.key() == ElevatorPanel.NONE && !player.isShiftKeyDown())
            return;
        // Handle the click on the server and cancel the vanilla use.
        PacketDistributor.sendToServer(new ElevatorNetwork.Use(target.cabin().getId(), target.tile(),
                target.panel(), target.key()));
        // Swing the arm locally and cancel the event so the vanilla item or block use does not
        // also run.
        event.setSwingHand(true);
        event.setCanceled(true);
    }

    @EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(GeneratedMod.ELEVATOR_CABIN.get(), ElevatorRenderer::new);
            event.registerBlockEntityRenderer(GeneratedMod.ELEVATOR_LANDING_DATA.get(), ElevatorLandingRenderer::new);
            event.registerBlockEntityRenderer(GeneratedMod.ELEVATOR_CONTROLS.get(), ElevatorHallRenderer::new);
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional event) {
            // Every model constant above must be listed here; a location left out is not loaded as
            // an additional model.
            for (ModelResourceLocation model : new ModelResourceLocation[]{STEEL, DOOR_STEEL, FLOOR, LIGHT,
                    DARK, DISPLAY, LANDING_TRIM, GLASS})
                event.register(model);
        }
    }
}
