/*
 * Keeps a cursor per font id in slots, so warming resumes across ticks where it stopped. Each tick
 * it reads the font manager's font sets by reflection and warms the selected phone font first,
 * then its base variant. Both share one 120-glyph budget. The code points are a sorted,
 * deduplicated union of printable ASCII and WARM_TEXT, so ASCII is always warmed first.
 */
package cn.dordarel.em;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

/**
 * 渐进字体预热：把手机屏幕上常见的字符在每 tick 定量栅格化，分摊首次显示时的栅格化开销。
 *
 * <p>用反射读取 {@link FontManager} 的 {@code fontSets} 字段；遇到任何反射失败静默置
 * {@link #unavailable}，之后不再预热。
 *
 * <p>FontSet 实例被替换后，per-id cursor 视为未 warmed，从新实例的 0 位重新推进。
 */
final class PhoneFontWarmup {
    /**
     * 每 tick 栅格化的 glyph 数上限。
     */
    private static final int GLYPHS_PER_TICK = 120;

    /**
     * 预热字符集：手机屏上常见的数字、中英文界面文字与标点。
     */
    private static final String WARM_TEXT = "0123456789:\u4e0a\u4e0b\u6ed1\u89e3\u9501\u6674\u5929\u9634\u96f7\u9635\u96e8\u96ea\u96fe\u98ce\u5929\u592a\u9633\u82b1\u7535\u4fe1\u98de\u884c\u6a21\u5f0f\u661f\u671f\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u65e5\u76f8\u673a\u8ba1\u7b97\u5668\u97f3\u4e50\u77ed\u4fe1\u5929\u6c14\u8bbe\u7f6e\u8c61\u68cb\u4e94\u5b50\u68cb\u5fae\u4fe1\u5df2\u79fb\u9664\u6d4f\u89c8\u5668\u56f4\u68cb\u6597\u5730\u4e3bCamera Calculator Music SMS Weather Settings AppStore Chess Gomoku WeChat Removed Browser Go Dou Dizhu\u66dc\u591c\u78a7\u6d6a\u84dd\u7eb1\u6668\u66e6\u6d77\u5cb8\u6781\u5149\u6c14\u6ce1\u96ea\u5c71\u9713\u8679\u57ce\u539f\u7248\u9ed8\u8ba4\u7b49\u5bbd\u971e\u9e5c\u6587\u6977\u7ec6\u754c\u9762\u5b57\u4f53\u70b9\u6309\u8fd9\u4e00\u884c\u5faa\u73af\u9009\u62e9\u5f00\u542f\u5173\u95ed\u540e\u4ecd\u663e\u793a\u4f46\u9690\u85cf\u4e0eTurn Your Visions Into Vibes Scope Personal Information Time\u641c\u7d22\u8f93\u5165\u6d88\u606f\u9080\u8bf7\u73a9\u5bb6\u597d\u53cb\u6765\u5c40\u5728\u7ebf\u79c1\u804a\u56de\u8f66\u53d1\u9001\u672a\u8054\u7f51\u8d44\u6599\u4ec5\u5b58\u672c\u673a\u540c\u670d\u8f66\u9a6c\u76f8\u4ed5\u5e05\u70ae\u5175\u8c61\u58eb\u5c06\u5352\u7530\u5c06\u5e05\u68cb\u5b50\u56f4\u68cb\u9ed1\u767d\u80dc\u8d1f\u63d0\u793a\u89c4\u5219\u786e\u8ba4\u53d6\u6d88\u8fd4\u56de\u5220\u9664\u5206\u4eab\u5b89\u88c5\u8f6f\u4ef6\u521b\u610f\u5de5\u574a\u00b0\u00b7\u00d7\u00f7\u201c\u201d\u2026\u2039\u203a\u2212\u25b6\u25cb\u25cf\u25c9\u2600\u2602\u2605\u2606\u266b\u2713\u3001\u3002\uff08\uff09\uff0c\uff1a\uff1b\u2228\u25ce\u2665\u203b\uff04\uff05\uff3e\uff0a\uff0b\uff0c\uff0f\uff1a\uff1b\uff1c\uff1d\uff1e\uff1f\uff20\uff3b\uff3d\uff3e\uff3f\uff40\uff5b\uff5c\uff5d~";

    /**
     * 可打印 ASCII 区间：32（空格）到 126（~）。
     */
    private static final int ASCII_FROM = 0x20;
    /**
     * Inclusive upper bound, so buildCodePoints adds 95 code points.
     */
    private static final int ASCII_TO = 0x7E;

    /**
     * Built lazily on the first active tick and reused for every font.
     */
    private static int[] warmCodes;
    private static Field fontManagerField;
    private static Field fontSetsField;
    private static Method getGlyphMethod;
    /**
     * Once set it is never cleared, so warm-up stays off for the rest of the session.
     */
    private static boolean unavailable;

    private PhoneFontWarmup() {
    }

    /**
     * Entries are never removed; a font switched away from keeps its cursor.
     */
    private static final Map<ResourceLocation, Slot> slots = new LinkedHashMap<>();

    /**
     * 每字体的预热游标。FontSet 实例替换时重置 cursor。
     */
    private static final class Slot {
        /**
         * Compared by reference to detect that the font set instance was replaced.
         */
        FontSet lastSet;
        int cursor;
    }

    /**
     * 每 tick 入口。未进入世界或预热已不可用时直接返回。
     */
    static void tick(Minecraft mc) {
        // Skips the title screen and other states without a loaded level.
        if (unavailable || mc == null || mc.level == null) {
            return;
        }
        try {
            if (warmCodes == null) {
                warmCodes = buildCodePoints();
            }
            if (fontManagerField == null) {
                // A missing field or method throws here and the catch below disables warm-up for
                // good.
                fontManagerField = Minecraft.class.getDeclaredField("fontManager");
                fontSetsField = FontManager.class.getDeclaredField("fontSets");
                getGlyphMethod = FontSet.class.getMethod("getGlyph", int.class);
                fontManagerField.setAccessible(true);
                fontSetsField.setAccessible(true);
            }
            // A null manager or map only skips this tick; it does not set unavailable.
            FontManager manager = (FontManager) fontManagerField.get(mc);
            if (manager == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<ResourceLocation, FontSet> sets =
                    (Map<ResourceLocation, FontSet>) fontSetsField.get(manager);
            if (sets == null) {
                return;
            }

            List<ResourceLocation> targets = currentTargets();
            // Budget is shared: the selected font is first in targets, so the base font gets only
            // what is left.
            int budget = GLYPHS_PER_TICK;
            for (ResourceLocation target : targets) {
                if (budget <= 0) {
                    return;
                }
                FontSet set = sets.get(target);
                if (set == null) {
                    continue;
                }
                Slot slot = slots.computeIfAbsent(target, k -> new Slot());
                // A new instance restarts at cursor 0, because glyphs cached in the old set do not
                // carry over.
                if (slot.lastSet != set) {
                    slot.lastSet = set;
                    slot.cursor = 0;
                }
                // The cursor is checked before the budget, so a finished font costs no budget.
                // Example with 300 codes: ticks move the cursor 0→120, 120→240, then 240→300,
                // leaving 60 for the base font.
                while (slot.cursor < warmCodes.length && budget-- > 0) {
                    getGlyphMethod.invoke(set, warmCodes[slot.cursor]);
                    slot.cursor++;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            unavailable = true;
        }
    }

    /** 当前手机选中字体 + 对应系列的基础权重（去重；其他字体返回空列表）。 */
    private static List<ResourceLocation> currentTargets() {
        List<ResourceLocation> out = new ArrayList<>(2);
        ResourceLocation selected = PhoneScreen.activeFontId();
        // Only ids whose path starts with one of the two prefixes are warmed. A wenkai path
        // containing "light" maps to BASE_LIGHT; a selected id equal to its base yields a
        // one-element list.
        String path = selected.getPath();
        ResourceLocation base;
        if (path.startsWith("noto_sans_sc")) {
            base = PhoneTtfVariants.BASE_SANS;
        } else if (path.startsWith("lxgw_wenkai")) {
            base = path.contains("light")
                    ? PhoneTtfVariants.BASE_LIGHT
                    : PhoneTtfVariants.BASE_REGULAR;
        } else {
            return out;
        }
        out.add(selected);
        if (!base.equals(selected)) {
            out.add(base);
        }
        return out;
    }

    /**
     * TreeSet removes duplicates, such as digits that appear in both sources, and sorts ascending,
     * so every ASCII code point sits before all other characters.
     */
    private static int[] buildCodePoints() {
        TreeSet<Integer> codes = new TreeSet<>();
        for (int c = ASCII_FROM; c <= ASCII_TO; c++) {
            codes.add(c);
        }
        WARM_TEXT.codePoints().forEach(codes::add);
        return codes.stream().mapToInt(Integer::intValue).toArray();
    }
}
