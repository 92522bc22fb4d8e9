// Stand-in for Forge 47's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: only what Inkwright uses; not the real class.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.IModBusEvent;

/** The loading context of one mod: its id and its mod event bus. The launcher sets the current one. */
public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;

    private final String modId;
    private final EventBus modEventBus;

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus(modId + " mod bus", IModBusEvent.class);
    }

    public static FMLJavaModLoadingContext get() {
        if (current == null) throw new IllegalStateException("No mod is being loaded (FMLJavaModLoadingContext not set)");
        return current;
    }

    /** Host-internal: makes this the context that get() answers (the launcher sets it before constructing the mod). */
    public static void setCurrent(FMLJavaModLoadingContext context) {
        current = context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Host-internal: the concrete bus, for the launcher to post mod-bus events. */
    public EventBus modBus() {
        return modEventBus;
    }

    public String modId() {
        return modId;
    }
}
