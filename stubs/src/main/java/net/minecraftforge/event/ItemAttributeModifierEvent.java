// Stand-in for Forge 47's net.minecraftforge.event.ItemAttributeModifierEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event;

import java.util.Collection;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final EquipmentSlot slotType;
    private final Multimap<Attribute, AttributeModifier> originalModifiers;
    private Multimap<Attribute, AttributeModifier> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotType = slotType;
        this.originalModifiers = Multimaps.unmodifiableMultimap(modifiers);
        this.modifiers = modifiers;
    }

    /** The modifiers after every listener has run. */
    public Multimap<Attribute, AttributeModifier> getModifiers() {
        return modifiers == originalModifiers ? originalModifiers : Multimaps.unmodifiableMultimap(modifiers);
    }

    public Multimap<Attribute, AttributeModifier> getOriginalModifiers() {
        return originalModifiers;
    }

    private Multimap<Attribute, AttributeModifier> mutable() {
        // A HashMultimap given to the constructor is edited in place, so getOriginalModifiers
        // shows the edits too; any other map is copied here once. Forge always copies on the first
        // edit and leaves the original unchanged.
        if (!(modifiers instanceof HashMultimap<?, ?>)) modifiers = HashMultimap.create(modifiers);
        return modifiers;
    }

    public boolean addModifier(Attribute attribute, AttributeModifier modifier) {
        return mutable().put(attribute, modifier);
    }

    public boolean removeModifier(Attribute attribute, AttributeModifier modifier) {
        return mutable().remove(attribute, modifier);
    }

    public Collection<AttributeModifier> removeAttribute(Attribute attribute) {
        return mutable().removeAll(attribute);
    }

    public EquipmentSlot getSlotType() {
        return slotType;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
