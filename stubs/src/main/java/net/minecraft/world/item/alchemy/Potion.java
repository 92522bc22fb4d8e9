// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potion: only what Inkwright uses; not the real class.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    /** Host-internal: the id written into item NBT. */
    public String id() {
        return "minecraft:" + name;
    }
}
