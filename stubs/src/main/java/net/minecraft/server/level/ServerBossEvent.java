// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerBossEvent: only what Inkwright uses; not the real class.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    /**
     * This only records the player, while Minecraft's version also sends the boss bar to the
     * player's connection when the bar is visible.
     */
    public void m_6543_(ServerPlayer player) {
        players.add(player);
    }

    public void m_6539_(ServerPlayer player) {
        players.remove(player);
    }

    public void m_7706_() {
        players.clear();
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }

    public boolean isVisible() {
        return visible;
    }

    public void m_8321_(boolean visible) {
        this.visible = visible;
    }
}
