// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemCooldowns: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, long[]> cooldowns = new HashMap<>();
    private long tickCount;

    public boolean m_41519_(Item item) {
        return cooldownPercent(item, 0.0F) > 0.0F;
    }

    public float cooldownPercent(Item item, float partialTick) {
        long[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41524_(Item item, int ticks) {
        cooldowns.put(item, new long[]{tickCount, tickCount + ticks});
    }

    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
