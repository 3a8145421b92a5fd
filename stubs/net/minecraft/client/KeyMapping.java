// Stand-in for net.minecraft.client.KeyMapping (Minecraft 1.21.1): a named key that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = InputConstants.getKey(type, key);
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }

    /**
     * Counts a click on each press here; real setDown only sets the state.
     */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
