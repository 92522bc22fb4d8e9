/*
 * Warms the client on first use: on the first render tick with no overlay up, a daemon thread at
 * minimum priority loads the mod's client classes. Once that thread sets the loaded flag and
 * EffekWarm.hidden(mc) is true, the render thread builds the figure looks one time and logs how
 * long that took. done() reports whether that step has happened, or whether the feature is
 * switched off.
 */
package dev.evrevik.inkwright.client.vfx;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.look.FigureLooks;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Loads the mod's client classes on a background thread and then builds the figure looks
 * ahead of the first cast, so neither is paid for on the render thread the first time a
 * spell is drawn.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class FirstUseWarm {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** On unless {@code -Dinkwright.classWarm=off}. */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.classWarm"));
    private static final String CLIENT = "dev.evrevik.inkwright.client.";

    /**
     * Volatile because the background thread writes this flag and the render thread reads it. The
     * two flags below are only touched on the render thread.
     */
    private static volatile boolean loaded;
    private static boolean started;
    private static boolean looks;

    private FirstUseWarm() {}

    /**
     * Turns true once the looks step has been attempted, even if building the looks failed.
     */
    public static boolean done() {
        return !ON || looks;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (!ON || looks || event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();

        // Wait while an overlay is up.
        if (mc.m_91265_() != null) return;

        if (!started) {
            // Set before the thread starts, so at most one warm-up thread is ever created.
            started = true;
            Thread t = new Thread(FirstUseWarm::loadAll, "Inkwright class warm");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        if (loaded && EffekWarm.hidden(mc)) {
            // Set before building, so a build that throws is not retried on every frame.
            looks = true;
            long t0 = System.nanoTime();
            try {
                FigureLooks.figures();
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Inkwright: the figure looks could not be built ahead: {}", e.toString());
            }
            LOGGER.info(String.format(Locale.ROOT,
                    "Inkwright: figure looks built ahead of the first cast in %.1f ms",
                    (System.nanoTime() - t0) / 1e6));
        }
    }

    private static void loadAll() {
        long t0 = System.nanoTime();
        int count = 0;
        int failed = 0;
        try {
            // Classes are loaded without being initialized; probe and diagnostics classes
            // are left out.
            List<String> names = ModList.get().getModFileById("inkwright").getFile()
                    .getScanResult().getClasses().stream()
                    .map(c -> c.clazz().getClassName())
                    .filter(n -> n.startsWith(CLIENT) && !n.contains(".probe.") && !n.contains(".diagnostics."))
                    .sorted()
                    .toList();

            ClassLoader loader = FirstUseWarm.class.getClassLoader();
            for (String name : names) {
                try {
                    // Passing false loads each class without running its static initializers.
                    Class.forName(name, false, loader);
                    count++;
                } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
                    // A class that will not load only raises the failed count; the loop moves on
                    // to the next name.
                    failed++;
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Inkwright: the client classes could not be listed for loading ahead: {}", e.toString());
        }
        long loadNs = System.nanoTime() - t0;
        LOGGER.info(String.format(Locale.ROOT,
                "Inkwright: %d client classes loaded ahead in %.0f ms off the render thread (%d would not load)",
                count, loadNs / 1e6, failed));
        // Set even when the class list could not be read, so the looks step is not blocked
        // forever.
        loaded = true;
    }
}
