package dev.evrevik.inkwright.client.vfx;

import com.google.common.collect.BiMap;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.AskedBiMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.client.loader.EffekAssetLoader;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Replaces the {@code BiMap} held by AAA's {@code EffekAssetLoader} with an
 * {@link AskedBiMap}, so that the per-frame walk over effects covers only those that were
 * asked for (and, when {@link #HOT} is on, those still playing). The table is pruned once
 * a second afterwards. If anything goes wrong the loader is left as it was.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffekWalk {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** On unless {@code -Dinkwright.effekWalk=off}. */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.effekWalk"));

    /** Also keep effects that still have emitters alive; on unless {@code -Dinkwright.effekKeep=off}. */
    private static final boolean HOT = !"off".equals(System.getProperty("inkwright.effekKeep"));

    private static Field field;
    private static boolean broken;
    private static int ticks;

    private EffekWalk() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Once `broken` is set, the swap is not tried again this session.
        if (!ON || broken || event.phase != TickEvent.Phase.END) return;
        // Once every 20 client ticks.
        if (ticks++ % 20 != 0) return;
        try {
            EffekAssetLoader loader = EffekAssetLoader.get();
            if (loader == null) return;
            // Found once and reused. A missing field throws, which marks the class broken.
            if (field == null) field = find();
            Object held = field.get(loader);
            // Already swapped: each later run only prunes.
            if (held instanceof AskedBiMap<?, ?>) {
                ((AskedBiMap<?, ?>) held).prune();
                return;
            }
            // A value that is neither wrapper nor BiMap is left alone and checked again next run.
            if (held instanceof BiMap<?, ?> map) {
                @SuppressWarnings("unchecked")
                BiMap<ResourceLocation, EffectHolder> whole = (BiMap<ResourceLocation, EffectHolder>) map;
                AskedBiMap<ResourceLocation, EffectHolder> asked =
                        new AskedBiMap<>(whole, EffekWalk::keep, HOT ? EffekWalk::playing : null);
                // From here on the loader holds the wrapper, and later runs take the prune branch.
                field.set(loader, asked);
                LOGGER.info("Inkwright: AAA's draw walk now covers the effects asked for ({} of {} registered)",
                        asked.askedCount(), whole.size());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // If the set did not happen, the loader keeps its original map.
            broken = true;
            LOGGER.warn("Inkwright: could not trim AAA's per-frame effect walk; it walks every effect as before", e);
        }
    }

    /** The hot count and the whole table's size, or -1 for both when not installed. */
    public static int[] counts() {
        AskedBiMap<?, ?> asked = installed();
        // {-1, -1} means no wrapper is installed.
        return asked == null ? new int[] {-1, -1} : new int[] {asked.hotCount(), asked.whole().size()};
    }

    /**
     * The entries kept by the installed table, or the registry's entries when none is
     * installed.
     */
    @SuppressWarnings("unchecked")
    public static Collection<Map.Entry<ResourceLocation, EffectHolder>> loaded() {
        AskedBiMap<?, ?> asked = installed();
        return asked != null
                ? (Collection<Map.Entry<ResourceLocation, EffectHolder>>) (Collection<?>) asked.kept()
                : EffectRegistry.entries();
    }

    private static AskedBiMap<?, ?> installed() {
        try {
            EffekAssetLoader loader = EffekAssetLoader.get();
            // Until the first tick has found the field, this always reports none installed.
            return loader != null && field != null && field.get(loader) instanceof AskedBiMap<?, ?> a ? a : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Whether any of the effect's emitter containers still holds an emitter.
     */
    private static boolean playing(EffectHolder holder) {
        Optional<EffectDefinition> def = holder.lazyGet();
        // An effect whose definition is not loaded counts as not playing.
        return def.isPresent() && def.get().emitterContainers().anyMatch(c -> !c.isEmpty());
    }

    /**
     * Keep effects that are already present or marked for preload.
     */
    private static boolean keep(EffectHolder holder) {
        return holder.isPresent() || holder.getMetadata().preload();
    }

    /**
     * Found by type rather than name: the first instance field of the loader that is a
     * {@code BiMap}.
     */
    private static Field find() throws NoSuchFieldException {
        for (Field f : EffekAssetLoader.class.getDeclaredFields()) {
            // Static fields are skipped, and the first matching field is taken.
            if (!Modifier.isStatic(f.getModifiers()) && BiMap.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new NoSuchFieldException("no BiMap field in EffekAssetLoader");
    }
}
