// Stand-in for net.minecraft.nbt.IntArrayTag (Minecraft 1.21.1).
package net.minecraft.nbt;

/**
 * Record equality compares array references, whereas Minecraft's IntArrayTag compares contents.
 */
public record IntArrayTag(int[] getAsIntArray) implements Tag {
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(getAsIntArray.clone()); }
}
