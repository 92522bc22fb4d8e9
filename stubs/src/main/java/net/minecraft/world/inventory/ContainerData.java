// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerData: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int count();
}
