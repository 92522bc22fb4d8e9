// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier (with Forge 47's additions): only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    /** A fresh instance (its own modifiers) copied from the default one, or null when the attribute is not supplied. */
    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance base = instances.get(attribute);
        if (base == null) return null;
        AttributeInstance made = new AttributeInstance(attribute, onDirty);
        made.m_22102_(base);
        return made;
    }
    public boolean m_22258_(Attribute attribute) { return instances.containsKey(attribute); }
    public double m_22245_(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.m_22135_();
    }
    public double m_22253_(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.m_22115_();
    }
    /** Host-internal: the attributes this supplier provides. */
    public java.util.Set<Attribute> attributes() { return instances.keySet(); }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {}
        public Builder(AttributeSupplier copy) { builder.putAll(copy.instances); }

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute);
            });
            builder.put(attribute, instance);
            return instance;
        }
        public Builder m_22266_(Attribute attribute) { create(attribute); return this; }
        public Builder m_22268_(Attribute attribute, double value) { create(attribute).m_22100_(value); return this; }
        public void combine(Builder other) { builder.putAll(other.builder); }
        public boolean hasAttribute(Attribute attribute) { return builder.containsKey(attribute); }
        public AttributeSupplier m_22265_() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
