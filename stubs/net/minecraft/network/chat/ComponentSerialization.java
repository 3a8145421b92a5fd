// Stand-in for net.minecraft.network.chat.ComponentSerialization (Minecraft 1.21.1).
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

// Writes the component tree: content, style (colour, font), siblings; non-component arguments as text.
public final class ComponentSerialization {
    /**
     * Minecraft's STREAM_CODEC sends the whole component as NBT. This stub uses its own byte
     * layout that keeps only each style's colour and font, and it sends non-component translation
     * arguments as strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(RegistryFriendlyByteBuf buf, Component c) {
        MutableComponent m = c instanceof MutableComponent mc ? mc : Component.literal(c.contentString()).setStyle(c.getStyle());
        buf.writeBoolean(m.text != null);
        if (m.text != null) buf.writeUtf(m.text);
        else {
            buf.writeUtf(m.key);
            buf.writeVarInt(m.args.length);
            for (Object arg : m.args) {
                buf.writeBoolean(arg instanceof Component);
                if (arg instanceof Component a) write(buf, a); else buf.writeUtf(String.valueOf(arg));
            }
        }
        Style s = m.getStyle();
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) buf.writeInt(s.getColor().getValue());
        buf.writeUtf(s.getFont().toString());
        buf.writeVarInt(m.getSiblings().size());
        for (Component sibling : m.getSiblings()) write(buf, sibling);
    }
    private static Component read(RegistryFriendlyByteBuf buf) {
        MutableComponent m;
        if (buf.readBoolean()) m = Component.literal(buf.readUtf());
        else {
            String key = buf.readUtf();
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
            m = Component.translatable(key, args);
        }
        Style style = Style.EMPTY;
        if (buf.readBoolean()) style = style.withColor(buf.readInt());
        ResourceLocation font = ResourceLocation.parse(buf.readUtf());
        m.setStyle(font.equals(Style.DEFAULT_FONT) ? style : style.withFont(font));
        for (int n = buf.readVarInt(); n > 0; n--) m.append(read(buf));
        return m;
    }
}
