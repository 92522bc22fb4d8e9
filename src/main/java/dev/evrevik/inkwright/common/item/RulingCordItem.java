package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * An off-hand guide for casting. While held it points toward the caster's last cast figure and
 * wears down by one point per steadied casting.
 */
public class RulingCordItem extends Item {

    public static final float ACCURACY_FLOOR = 0.65f;

    private static final String TAG_LAST_FIGURE = "inkwright:last_figure";

    public RulingCordItem(Properties properties) {
        super(properties);
    }

    /** Stores the caster's last figure in their persistent data. */
    public static void remember(ServerPlayer caster, Spell spell) {
        // The spell id is stored as a string and overwritten on every call, so only the latest
        // figure is kept.
        caster.getPersistentData().m_128359_(TAG_LAST_FIGURE, spell.id().toString());
    }

    /**
     * True if a cord is held in the off hand; the cord takes one point of damage for it.
     */
    public static boolean steadied(ServerPlayer caster) {
        ItemStack cord = caster.m_21206_();
        // Any other off-hand item, or an empty off hand, steadies nothing and costs nothing.
        if (!cord.m_150930_(ImplementItems.RULING_CORD.get())) return false;
        // The callback gets the caster if this point breaks the cord, and it is tied to the
        // off-hand slot.
        cord.m_41622_(1, caster, broken -> broken.m_21166_(EquipmentSlot.OFFHAND));
        return true;
    }

    /**
     * The remembered figure, but only while a cord is held in the off hand.
     */
    @Nullable
    public static ResourceLocation guideFor(ServerPlayer caster) {
        if (!caster.m_21206_().m_150930_(ImplementItems.RULING_CORD.get())) return null;
        return reachedFor(caster);
    }

    /**
     * The remembered figure, whether or not a cord is held; null if none is stored or it no
     * longer names a known spell.
     */
    @Nullable
    public static ResourceLocation reachedFor(ServerPlayer caster) {
        CompoundTag data = caster.getPersistentData();
        if (!data.m_128441_(TAG_LAST_FIGURE)) return null;
        // An id that cannot be parsed gives null. An id that no longer names a known spell is
        // dropped the same way.
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(TAG_LAST_FIGURE));
        return id != null && ModSpells.byId(id) != null ? id : null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.ruling_cord.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.ruling_cord.cost").m_130940_(ChatFormatting.DARK_RED));
    }
}
