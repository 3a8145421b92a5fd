/*
 * Maps a font family and a pixels-per-unit scale to one of six font ids in the em_electronics_mod
 * namespace, all built once at class load. Every built path is also recorded, so isSmoothFontPath
 * recognises any variant of the three families.
 */
package cn.dordarel.em;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class PhoneTtfVariants {
    private static final String[] SUFFIXES = {"_os1", "_os1_5", "_os2", "", "_os4", "_os6"};
    /**
     * Must stay declared above REGULAR, LIGHT and SANS, because their initialisers call build(),
     * which adds to this set.
     */
    private static final Set<String> SMOOTH_PATHS = new HashSet<>();
    private static final ResourceLocation[] REGULAR = build("lxgw_wenkai");
    private static final ResourceLocation[] LIGHT = build("lxgw_wenkai_light");
    private static final ResourceLocation[] SANS = build("noto_sans_sc");
    /**
     * Index 3 pairs with the empty suffix, so each base id is the bare family name.
     */
    static final ResourceLocation BASE_REGULAR = REGULAR[3];
    static final ResourceLocation BASE_LIGHT = LIGHT[3];
    static final ResourceLocation BASE_SANS = SANS[3];

    private PhoneTtfVariants() {
    }

    private static ResourceLocation[] build(String family) {
        ResourceLocation[] ids = new ResourceLocation[SUFFIXES.length];
        for (int i = 0; i < SUFFIXES.length; i++) {
            String path = family + SUFFIXES[i];
            SMOOTH_PATHS.add(path);
            ids[i] = ResourceLocation.fromNamespaceAndPath("em_electronics_mod", path);
        }
        return ids;
    }

    static boolean isSmoothFontPath(String path) {
        return SMOOTH_PATHS.contains(path);
    }

    /** 按每单位像素数选档：<=1.5 用 _os2，<=2.5 用基础字体，<=3.5 用 _os4，否则 _os6 */
    private static int scaleIndex(float v) {
        // Only indices 2 to 5 come out; for example 3.0 fails the first two tests, passes the
        // third and gives 4.
        if (v <= 1.5f) return 2;
        if (v <= 2.5f) return 3;
        if (v <= 3.5f) return 4;
        return 5;
    }

    static ResourceLocation pick(boolean light, float ppu) {
        return (light ? LIGHT : REGULAR)[scaleIndex(ppu)];
    }

    static ResourceLocation pickSans(float ppu) {
        return SANS[scaleIndex(ppu)];
    }
}
