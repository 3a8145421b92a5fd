// Stand-in for net.minecraft.sounds.SoundEvents (Minecraft 1.21.1).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ANVIL_LAND = event("block.anvil.land");
    public static final SoundEvent COPPER_PLACE = event("block.copper.place");
    public static final SoundEvent DISPENSER_DISPENSE = event("block.dispenser.dispense");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent IRON_DOOR_CLOSE = event("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = event("block.iron_door.open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = event("block.iron_trapdoor.close");
    public static final SoundEvent ITEM_PICKUP = event("entity.item.pickup");
    public static final SoundEvent LEVER_CLICK = event("block.lever.click");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = event("block.stone_button.click_on");
    public static final SoundEvent TRIPWIRE_CLICK_ON = event("block.tripwire.click_on");
    /**
     * These are wrapped with Holder.direct here, while in Minecraft these note block and UI click
     * sounds are registered references taken from the sound event registry.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(event("block.note_block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(event("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(event("block.note_block.hat"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(event("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));

    private static SoundEvent event(String name) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name)); }
}
