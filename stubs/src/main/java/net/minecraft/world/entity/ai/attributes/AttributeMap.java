// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        // New instances get a no-op change callback; the real map collects changed syncable
        // attributes for client updates.
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22250_(i -> {}, a));
    }
    public boolean m_22171_(Attribute attribute) {
        return attributes.get(attribute) != null || supplier.m_22258_(attribute);
    }
    public double m_22181_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.m_22135_() : supplier.m_22245_(attribute);
    }
    public double m_22185_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.m_22115_() : supplier.m_22253_(attribute);
    }
    /** Host-internal: every instance this map holds (supplied ones are created on demand). */
    public Collection<AttributeInstance> instances() {
        for (Attribute a : supplier.attributes()) m_22146_(a);
        return attributes.values();
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) {
            if (i == null) continue;
            ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(i.m_22099_());
            if (id == null) continue;
            CompoundTag tag = i.m_22136_();
            tag.m_128359_("Name", id.toString());
            list.add(tag);
        }
        return list;
    }
    public void m_22168_(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag tag = list.m_128728_(n);
            Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(new ResourceLocation(tag.m_128461_("Name")));
            // Unknown names are skipped silently; the real map logs a warning for each.
            if (attribute == null) continue;
            AttributeInstance i = m_22146_(attribute);
            if (i != null) i.m_22113_(tag);
        }
    }
}
