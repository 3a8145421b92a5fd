// Stand-in for net.neoforged.neoforge.client.event.ModelEvent (NeoForge 21.1): registrations are recorded only.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        public final List<ModelResourceLocation> models = new ArrayList<>();

        public void register(ModelResourceLocation model) { models.add(model); }
    }
}
