// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.21.1).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    byte elementType() { return items.isEmpty() ? TAG_END : items.get(0).getId(); }
    @Override public Tag get(int i) { return items.get(i); }
    @Override public int size() { return items.size(); }
    @Override public Tag set(int i, Tag t) { check(t); return items.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); items.add(i, t); }
    @Override public Tag remove(int i) { return items.remove(i); }
    /**
     * An empty list takes a first element of any type here, an end tag included, which the real
     * list refuses.
     */
    private void check(Tag t) { if (!items.isEmpty() && t.getId() != elementType()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + elementType()); }
    public CompoundTag getCompound(int i) { return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    @Override public ListTag copy() { ListTag l = new ListTag(); for (Tag t : items) l.items.add(t.copy()); return l; }
}
