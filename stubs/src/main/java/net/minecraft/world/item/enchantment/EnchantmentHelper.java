// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper: only what Inkwright uses; not the real class.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return out;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            Enchantment e = Enchantments.byId(one.m_128461_("id"));
            if (e != null) out.put(e, one.m_128451_("lvl"));
        }
        return out;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            if (e.getKey() == null || e.getValue() <= 0) continue;
            CompoundTag one = new CompoundTag();
            one.m_128359_("id", e.getKey().id());
            one.m_128376_("lvl", (short) (int) e.getValue());
            list.add(one);
        }
        if (list.isEmpty()) stack.m_41749_("Enchantments");
        else stack.m_41784_().m_128365_("Enchantments", list);
    }

    public static int level(Enchantment enchantment, ItemStack stack) {
        Integer level = m_44831_(stack).get(enchantment);
        return level == null ? 0 : level;
    }

    /**
     * Always 0 here; the game sums each enchantment's damage bonus against the mob type.
     */
    public static float m_44833_(ItemStack stack, MobType type) {
        return 0.0F;
    }

    public static int m_44922_(LivingEntity entity) {
        return level(Enchantments.DEPTH_STRIDER, entity.m_6844_(EquipmentSlot.FEET));
    }

    public static int m_44914_(LivingEntity entity) {
        return level(Enchantments.FIRE_ASPECT, entity.m_21205_());
    }

    /**
     * Empty here; the game runs the target's post-hurt enchantment effects, such as Thorns.
     */
    public static void m_44823_(LivingEntity target, Entity attacker) {
    }

    /**
     * Empty too; the game runs the attacker's post-damage enchantment effects.
     */
    public static void m_44896_(LivingEntity attacker, Entity target) {
    }
}
