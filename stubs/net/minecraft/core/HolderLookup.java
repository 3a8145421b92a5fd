// Stand-in for net.minecraft.core.HolderLookup (Minecraft 1.21.1).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    Optional<T> getOptional(ResourceLocation id);

    interface Provider {}
}
