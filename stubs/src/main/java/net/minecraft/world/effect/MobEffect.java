// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: only what Inkwright uses; not the real class.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    /**
     * This always gives false and the tick action does nothing, so no effect acts per tick here,
     * whereas the real base class drives regeneration, poison, wither and hunger through these.
     */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    public void m_6742_(LivingEntity entity, int amplifier) {}

    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
            // This gives "effect.unregistered" and does not cache it, whereas the real name is
            // "effect.unregistered_sadface"; the real class also turns '/' in the path into '.'.
            if (id == null) return "effect.unregistered";
            descriptionId = "effect." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, operation));
        return this;
    }
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance i = attributes.m_22146_(e.getKey());
            if (i != null) i.m_22120_(e.getValue().m_22209_());
        }
    }
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance i = attributes.m_22146_(e.getKey());
            if (i == null) continue;
            AttributeModifier m = e.getValue();
            i.m_22120_(m.m_22209_());
            i.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier, m_7048_(amplifier, m), m.m_22217_()));
        }
    }
}
