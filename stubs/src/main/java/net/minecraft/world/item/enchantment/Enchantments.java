// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments: only what Inkwright uses; not the real class.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

public class Enchantments {
    private static final Map<String, Enchantment> BY_ID = new LinkedHashMap<>();

    public static final Enchantment f_44985_ = register("f_44985_", 1);
    public static final Enchantment f_44987_ = register("f_44987_", 3);
    /** Host-internal: the enchantments the helper reads by kind. */
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);

    private static Enchantment register(String name, int maxLevel) {
        Enchantment e = new Enchantment("minecraft:" + name, maxLevel);
        BY_ID.put(e.id(), e);
        return e;
    }

    /** Host-internal: an enchantment by the id written in item NBT. */
    public static Enchantment byId(String id) {
        return BY_ID.get(id);
    }
}
