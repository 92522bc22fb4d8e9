// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }
    public void m_22100_(double value) {
        if (value == baseValue) return;
        this.baseValue = value;
        onDirty.accept(this);
    }

    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation op) {
        Set<AttributeModifier> out = new java.util.LinkedHashSet<>();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) out.add(m);
        return out;
    }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    private void add(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }
    public void m_22118_(AttributeModifier modifier) { add(modifier); }
    public void m_22125_(AttributeModifier modifier) { add(modifier); permanent.add(modifier.m_22209_()); }
    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) {
            permanent.remove(id);
            onDirty.accept(this);
        }
    }

    /**
     * Recomputed on each call, where the real instance caches the value until a change marks it
     * dirty; the formula is the same.
     */
    public double m_22135_() {
        double v = baseValue;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) v += m.m_22218_();
        double result = v;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) result += v * m.m_22218_();
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) result *= 1.0 + m.m_22218_();
        return attribute.m_6740_(result);
    }

    public void m_22102_(AttributeInstance other) {
        this.baseValue = other.baseValue;
        modifiers.clear();
        permanent.clear();
        modifiers.putAll(other.modifiers);
        permanent.addAll(other.permanent);
        onDirty.accept(this);
    }

    /** Writes base value and permanent modifiers (the id of the attribute is written by the map). */
    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("Base", baseValue);
        ListTag list = new ListTag();
        for (UUID id : permanent) list.add(modifiers.get(id).m_22219_());
        if (!list.isEmpty()) tag.m_128365_("Modifiers", list);
        return tag;
    }
    public void m_22113_(CompoundTag tag) {
        this.baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", 9)) {
            ListTag list = tag.m_128437_("Modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier m = AttributeModifier.m_22212_(list.m_128728_(i));
                if (m != null) {
                    modifiers.put(m.m_22209_(), m);
                    permanent.add(m.m_22209_());
                }
            }
        }
        onDirty.accept(this);
    }
}
