// Stand-in for Forge 47's net.minecraftforge.eventbus.api.EventPriority: only what Inkwright uses; not the real class.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
