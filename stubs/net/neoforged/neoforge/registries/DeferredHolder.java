// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (NeoForge 21.1).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    /**
     * Filled only by DeferredRegister; NeoForge instead reads the registry.
     */
    T value;

    protected DeferredHolder(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("registry entry not present: " + id);
        return value;
    }
}
