// Stand-in for net.minecraft.nbt.NbtIo (Minecraft 1.21.1).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) { write(tag, out); }
    }
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) { return read(in); }
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeValue(tag, out); }
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        return (CompoundTag) readPayload((byte) Tag.TAG_COMPOUND, in);
    }

    /**
     * The byte layout is not Minecraft's NBT format. The root carries no name string. A compound
     * starts with an int entry count, writes each key with writeUTF before the value's id, and has
     * no closing TAG_END. Strings take an int length and plain UTF-8 instead of writeUTF. Lists
     * repeat the id on every element instead of writing one element type. The game and this stub
     * therefore cannot read each other's files.
     */
    private static void writeValue(Object v, DataOutput out) throws IOException {
        byte id = CompoundTag.idOf(v);
        out.writeByte(id);
        switch (v) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case String s -> { byte[] a = s.getBytes(java.nio.charset.StandardCharsets.UTF_8); out.writeInt(a.length); out.write(a); }
            case byte[] a -> { out.writeInt(a.length); out.write(a); }
            case int[] a -> { out.writeInt(a.length); for (int x : a) out.writeInt(x); }
            case long[] a -> { out.writeInt(a.length); for (long x : a) out.writeLong(x); }
            case ListTag l -> { out.writeInt(l.size()); for (Tag t : l) writeValue(t, out); }
            case CompoundTag c -> {
                out.writeInt(c.values.size());
                for (var e : c.values.entrySet()) { out.writeUTF(e.getKey()); writeValue(e.getValue(), out); }
            }
            default -> throw new IOException("Unknown tag value " + v);
        }
    }
    private static Object readPayload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return in.readByte();
            case Tag.TAG_SHORT: return in.readShort();
            case Tag.TAG_INT: return in.readInt();
            case Tag.TAG_LONG: return in.readLong();
            case Tag.TAG_FLOAT: return in.readFloat();
            case Tag.TAG_DOUBLE: return in.readDouble();
            case Tag.TAG_STRING: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new String(a, java.nio.charset.StandardCharsets.UTF_8); }
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            case Tag.TAG_LIST: {
                ListTag l = new ListTag();
                for (int n = in.readInt(); n > 0; n--) l.add((Tag) readPayload(in.readByte(), in));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) { String key = in.readUTF(); c.values.put(key, readPayload(in.readByte(), in)); }
                return c;
            }
            default: throw new IOException("Unknown tag type " + id);
        }
    }
    static String text(Object v) {
        return switch (v) {
            case String s -> '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            case byte[] a -> "[B;" + Arrays.toString(a).substring(1);
            case int[] a -> "[I;" + Arrays.toString(a).substring(1);
            case long[] a -> "[L;" + Arrays.toString(a).substring(1);
            default -> String.valueOf(v);
        };
    }
}
