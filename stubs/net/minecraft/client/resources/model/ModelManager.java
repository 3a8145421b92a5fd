// Stand-in for net.minecraft.client.resources.model.ModelManager (Minecraft 1.21.1): every model is empty.
package net.minecraft.client.resources.model;

import java.util.List;

public class ModelManager {
    private static final BakedModel MISSING = (state, side, random, data, type) -> List.of();

    public BakedModel getModel(ModelResourceLocation id) { return MISSING; }
}
