// Stand-in for Forge 47's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: attaches @Mod.EventBusSubscriber classes; not the real class.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

/** Host-internal: registers a mod's @Mod.EventBusSubscriber classes on the Forge bus or its mod bus, as Forge does. */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {}

    /**
     * Looks at each named class (loaded without initialising it) and registers those annotated
     * {@code @Mod.EventBusSubscriber} whose modid is this mod's (or empty) and whose value includes dist,
     * initialising each. Call it after constructing the mod, with its FMLJavaModLoadingContext current.
     * Answers the classes registered.
     */
    public static List<Class<?>> inject(String modId, Iterable<String> classNames, ClassLoader loader, Dist dist, IEventBus modBus) {
        List<Class<?>> done = new ArrayList<>();
        for (String name : classNames) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber ann = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (ann == null) continue;
            if (!ann.modid().isEmpty() && !ann.modid().equals(modId)) continue;
            if (!Arrays.asList(ann.value()).contains(dist)) continue;
            IEventBus bus = ann.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            try {
                // Forge initialises the subscriber classes as it registers them, so their static blocks run now.
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            bus.register(cls);
            done.add(cls);
        }
        return done;
    }
}
