// Stand-in for com.mojang.blaze3d.platform.InputConstants (Mojang blaze3d, Minecraft 1.21.1).
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Lacks Minecraft's SCANCODE type.
     */
    public enum Type { KEYSYM, MOUSE }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    public static Key getKey(Type type, int value) { return new Key(type, value); }
}
