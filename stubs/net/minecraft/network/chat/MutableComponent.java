// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.21.1).
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Map<String, String> LANG = new HashMap<>();
    private static final Set<String> LOADED = new HashSet<>();
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    final String text, key;
    final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }
    @Override public Style getStyle() { return style; }
    /**
     * Returns a read-only view, so adding through getSiblings throws, whereas Minecraft's
     * MutableComponent returns its own mutable list.
     */
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }
    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent withStyle(Style s) { style = s.applyTo(style); return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    @Override public String contentString() {
        if (text != null) return text;
        // Keys are looked up only in en_us.json files on the classpath, whereas Minecraft resolves
        // translatable text through Language.getInstance(). A language file that cannot be read or
        // parsed throws IllegalStateException here.
        String format = translation(key);
        if (format == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (i < 0 || i >= args.length) return format;
            out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return out.append(format.substring(last)).toString();
    }
    // Loads assets/<ns>/lang/en_us.json for every dot-separated part of the key that names a namespace on the classpath,
    // and for every loaded mod, whose file also holds keys without a namespace part (e.g. "vending.paid").
    private static synchronized String translation(String key) {
        List<String> spaces = new ArrayList<>(List.of(key.split("\\.")));
        spaces.addAll(net.neoforged.fml.ModList.get().ids());
        for (String ns : spaces) {
            if (!LOADED.add(ns) || !ns.matches("[a-z0-9_.-]+")) continue;
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json")))
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> LANG.put(e.getKey(), e.getValue().getAsString()));
                    }
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read language file of " + ns, e);
            }
        }
        return LANG.get(key);
    }
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key) && Arrays.equals(c.args, args)
            && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }
    @Override public String toString() { return text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
