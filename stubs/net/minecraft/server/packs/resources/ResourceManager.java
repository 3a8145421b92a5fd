// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft 1.21.1): reads assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    public Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    public InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }
    public BufferedReader openAsReader(ResourceLocation id) throws IOException { return getResourceOrThrow(id).openAsReader(); }
}
