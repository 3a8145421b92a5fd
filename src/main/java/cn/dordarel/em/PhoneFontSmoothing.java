/*
 * Tells whether a texture in the mod's namespace is a page of a smoothed phone font atlas, by
 * requiring a numeric last path segment and passing the part before it to PhoneTtfVariants.
 */
package cn.dordarel.em;

import net.minecraft.resources.ResourceLocation;

public final class PhoneFontSmoothing {
    private PhoneFontSmoothing() {
    }

    // Glyph atlases are named <font id>/<n>; only those of the phone's TTF fonts are smoothed.
    public static boolean isSmoothAtlas(ResourceLocation textureId) {
        if (textureId == null || !"em_electronics_mod".equals(textureId.getNamespace())) {
            return false;
        }
        String path = textureId.getPath();
        int slash = path.lastIndexOf('/');
        // A slash at the start or end leaves no font id or no page number, so both are rejected.
        if (slash <= 0 || slash == path.length() - 1) {
            return false;
        }
        for (int i = slash + 1; i < path.length(); i++) {
            if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                return false;
            }
        }
        return PhoneTtfVariants.isSmoothFontPath(path.substring(0, slash));
    }
}
