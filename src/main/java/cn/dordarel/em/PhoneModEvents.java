/*
 * Client-only mod-bus hooks that register the vending block entity renderer and the phone key
 * mappings when the matching events fire.
 */
package cn.dordarel.em;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** Client-side mod bus registrations for block entity renderers and key mappings. */
@EventBusSubscriber(modid = "em_electronics_mod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PhoneModEvents {
    private PhoneModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Links the vending block entity type to VendingRenderer, which is built through its
        // context constructor.
        event.registerBlockEntityRenderer((BlockEntityType) GeneratedMod.VENDING_ENTITY.get(), VendingRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The actual key mapping list is kept in PhoneClient.
        PhoneClient.registerKeyMappings(event);
    }
}
