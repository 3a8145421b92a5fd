/*
 * Checks that the mod registers as NeoForge would load it: the mod is loaded once before all
 * tests, then each static DeferredHolder field on GeneratedMod is found by reflection and must
 * resolve. The escalator block entity type must accept both a lower piece and a ramp upper piece.
 * Tab tests compare the registry paths of each creative tab's items, in order, so adding, removing
 * or reordering tab entries changes these numbers.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M1 and M2: the mod is built as NeoForge builds it, and every holder and creative tab is filled. */
class ModRegistrationTest {
    @BeforeAll
    static void load() {
        ModLoader.load(GeneratedMod.class);
    }

    private static Block block(String id) {
        // Looks up a block by path in the mod's namespace.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(GeneratedMod.MOD_ID, id));
    }

    @Test
    void everyHolderResolves() throws IllegalAccessException {
        int holders = 0;
        for (Field field : GeneratedMod.class.getDeclaredFields()) {
            // Only static fields whose type is a DeferredHolder are counted; setAccessible lets
            // private holders be read too.
            if (!Modifier.isStatic(field.getModifiers()) || !DeferredHolder.class.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            assertNotNull(((DeferredHolder<?, ?>) field.get(null)).get(), field.getName());
            holders++;
        }
        // A lower bound so that a reflection filter which matches nothing cannot pass.
        assertTrue(holders > 40, "holders: " + holders);
        assertTrue(GeneratedMod.ESCALATOR_DATA.get().isValid(block("escalator_lower").defaultBlockState()));
        assertTrue(GeneratedMod.ESCALATOR_DATA.get().isValid(block("escalator_ramp_upper").defaultBlockState()));
    }

    private static List<String> tab(DeferredHolder<CreativeModeTab, CreativeModeTab> tab) {
        // Maps each shown stack to its item's registry path, keeping tab order.
        return tab.get().getDisplayItems().stream()
                .map(ItemStack::getItem).map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).toList();
    }

    @Test
    void creativeTabsListTheirItems() {
        List<String> electronics = tab(GeneratedMod.ELECTRONICS_TAB);
        // 26 items in the jobs list, plus the shutter cable that joins the shutter items (gap C4).
        assertEquals(27, electronics.size());
        assertEquals(List.of("phone", "parcel_locker"), electronics.subList(0, 2));
        assertEquals("escalator_lower", electronics.get(11));
        // Only the relative order is fixed: the cable comes somewhere after the motor.
        assertTrue(electronics.indexOf("shutter_cable") > electronics.indexOf("shutter_motor"));

        List<String> misc = tab(GeneratedMod.MISC_TAB);
        assertEquals(12, misc.size());
        assertEquals("moon_chocolate", misc.get(7));
        assertEquals(47, tab(GeneratedMod.BUILDING_TAB).size());
    }
}
