// Stand-in for Forge 47's net.minecraftforge.registries.RegistryBuilder: only what Inkwright uses; not the real class.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private ResourceLocation registryName;
    /**
     * The default key, saving, sync and tag settings are only stored, since
     * NewRegistryEvent.create reads just the name; Forge acts on each.
     */
    private ResourceLocation defaultKey;
    private boolean saving = true;
    private boolean sync = true;
    private boolean tags;

    public RegistryBuilder() {}

    public RegistryBuilder<T> setName(ResourceLocation name) {
        this.registryName = name;
        return this;
    }

    public RegistryBuilder<T> setDefaultKey(ResourceLocation key) {
        this.defaultKey = key;
        return this;
    }

    public RegistryBuilder<T> disableSaving() {
        this.saving = false;
        return this;
    }

    public RegistryBuilder<T> disableSync() {
        this.sync = false;
        return this;
    }

    public RegistryBuilder<T> hasTags() {
        this.tags = true;
        return this;
    }

    public ResourceLocation getName() {
        return registryName;
    }

    public ResourceLocation getDefault() {
        return defaultKey;
    }

    public boolean getSaving() {
        return saving;
    }

    public boolean getSync() {
        return sync;
    }

    public boolean getHasTags() {
        return tags;
    }
}
