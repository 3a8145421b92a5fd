// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft 1.21.1): a map of textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + n);
        register(id, texture);
        return id;
    }

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        // Unknown ids get an unloaded placeholder; Minecraft loads a SimpleTexture from resources.
        return textures.computeIfAbsent(id, key -> id.getPath().startsWith("textures/atlas/") ? new TextureAtlas() : new SimpleTexture());
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    private static final class SimpleTexture extends AbstractTexture { }
}
