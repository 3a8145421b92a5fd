// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.21.1).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

// Values are kept as boxed numbers, String, primitive arrays, CompoundTag or ListTag.
public class CompoundTag implements Tag {
    /**
     * Holds raw Java values instead of Tag objects, kept in insertion order by a LinkedHashMap.
     * Minecraft's CompoundTag maps keys to Tag instances in a HashMap with no set order, so here
     * getAllKeys, toString and NbtIo.write follow put order where the game's do not.
     */
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }
    static byte idOf(Object v) {
        return v instanceof Byte ? TAG_BYTE : v instanceof Short ? TAG_SHORT : v instanceof Integer ? TAG_INT : v instanceof Long ? TAG_LONG
            : v instanceof Float ? TAG_FLOAT : v instanceof Double ? TAG_DOUBLE : v instanceof byte[] ? TAG_BYTE_ARRAY : v instanceof String ? TAG_STRING
            : v instanceof int[] ? TAG_INT_ARRAY : v instanceof long[] ? TAG_LONG_ARRAY : v instanceof Tag t ? t.getId() : TAG_END;
    }
    static Object copyOf(Object v) {
        return v instanceof Tag t ? t.copy() : v instanceof byte[] a ? a.clone() : v instanceof int[] a ? a.clone() : v instanceof long[] a ? a.clone() : v;
    }
    public Set<String> getAllKeys() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }
    /**
     * An IntArrayTag is unwrapped to its int array, so a later getIntArray or hasUUID sees it as
     * if putIntArray had been called, while Minecraft stores the tag object itself.
     */
    public Tag put(String key, Tag tag) { values.put(key, tag instanceof IntArrayTag a ? a.getAsIntArray() : Objects.requireNonNull(tag)); return tag; }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putShort(String key, short v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { values.put(key, Objects.requireNonNull(v)); }
    public void putIntArray(String key, int[] v) { values.put(key, v); }
    public void putIntArray(String key, java.util.List<Integer> v) { putIntArray(key, v.stream().mapToInt(Integer::intValue).toArray()); }
    public void putLongArray(String key, long[] v) { values.put(key, v); }
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a : new long[0]; }
    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }
    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, copyOf(v)));
        return c;
    }
    @Override public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || !c.values.keySet().equals(values.keySet())) return false;
        for (var e : values.entrySet()) if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }
    @Override public int hashCode() {
        int h = 0;
        for (var e : values.entrySet()) h += e.getKey().hashCode() ^ java.util.Arrays.deepHashCode(new Object[] {e.getValue()});
        return h;
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(NbtIo.text(v)));
        return b.append('}').toString();
    }
}
