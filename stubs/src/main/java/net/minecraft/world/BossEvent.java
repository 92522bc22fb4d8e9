// Stand-in for Minecraft 1.20.1's net.minecraft.world.BossEvent: only what Inkwright uses; not the real class.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public UUID id() {
        return id;
    }

    public Component name() {
        return name;
    }

    public void m_6456_(Component name) {
        this.name = name;
    }

    public float progress() {
        return progress;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public void m_6451_(BossBarColor color) {
        this.color = color;
    }

    /**
     * Returns nothing in this stub, unlike Minecraft, whose setter returns the event itself so
     * calls can be chained.
     */
    public void m_7003_(boolean darken) {
        this.darkenScreen = darken;
    }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
