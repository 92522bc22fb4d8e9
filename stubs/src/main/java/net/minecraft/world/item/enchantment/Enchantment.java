// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment: only what Inkwright uses; not the real class.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final String id;
    private final int maxLevel;

    /** Host-internal: an enchantment known by its registry id. */
    public Enchantment(String id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
    }

    /** Host-internal: the id written into item NBT. */
    public String id() {
        return id;
    }

    public int maxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return id;
    }
}
