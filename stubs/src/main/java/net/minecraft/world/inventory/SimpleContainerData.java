// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.SimpleContainerData: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int size) {
        this.values = new int[size];
    }

    @Override
    public int m_6413_(int index) {
        return values[index];
    }

    @Override
    public void m_8050_(int index, int value) {
        values[index] = value;
    }

    @Override
    public int count() {
        return values.length;
    }
}
