// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.gossip.GossipType: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.gossip;

public enum GossipType {
    MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING
}
