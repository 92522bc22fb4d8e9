// Stand-in for Forge 47's net.minecraftforge.client.event.ModelEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {}

    /** Extra models to load (beyond the ones blocks and items name). */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ResourceLocation> models;

        public RegisterAdditional(Set<ResourceLocation> models) {
            this.models = models;
        }

        public RegisterAdditional() {
            this(new LinkedHashSet<>());
        }

        public void register(ResourceLocation model) {
            models.add(model);
        }

        /** Host-internal: the model ids registered. */
        public Set<ResourceLocation> models() {
            return models;
        }
    }
}
