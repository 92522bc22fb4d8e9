// Stand-in for Forge 47's net.minecraftforge.common.MinecraftForge: only what Inkwright uses; not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game (Forge) event bus. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
