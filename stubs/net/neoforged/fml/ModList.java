// Stand-in for net.neoforged.fml.ModList (NeoForge 21.1).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() { return INSTANCE; }

    /**
     * This answers only from the loaded set, which starts empty; the loader's ModList answers from
     * the mods it actually loaded.
     */
    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public List<String> ids() { return List.copyOf(loaded); }
}
