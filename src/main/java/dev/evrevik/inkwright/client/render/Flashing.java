package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.client.vfx.EffectDetail;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The reduce-flashing gate, and the constants effects use when it is on.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Flashing {
    private Flashing() {
    }

    /**
     * Read once from the {@code inkwright.reduceFlashing} system property: true/on/1 or false/off/0 force the gate, anything else leaves it to the
     * player's setting.
     */
    private static final Boolean FORCED = forced();

    /** Override of the gate; {@code null} means no override. */
    private static Boolean probe;

    public static final float GLARE_RISE = 14.0f;
    public static final float DIM_RISE = 40.0f;
    public static final float LIGHT_RISE = 0.25f;
    public static final float LIGHT_MOST = 2.0f;
    public static final double ARC_HZ = 1.5;
    public static final float BLOOM = 0.7f;
    public static final float FAR_FLARE = 0.45f;
    public static final float EFFECT_INK = 0.5f;

    public static int inksDarkened;
    public static final long IMPACT_REST_NANOS = 1_500_000_000L;

    // ----- the check -----

    /** Whether flashing is reduced: the override first, then the system property, then the setting. */
    public static boolean reduced() {
        // The probe wins over FORCED, and FORCED wins over the player's setting. A non-null
        // earlier source hides every later one.
        if (probe != null) {
            return probe;
        }
        if (FORCED != null) {
            return FORCED;
        }
        return EffectDetail.reduceFlashingSetting();
    }

    /** Force the gate; {@code null} ends the override. */
    public static void probe(Boolean on) {
        probe = on;
    }

    /** The onset multiplier for whatever has stood for {@code stoodTicks}: {@code 1} when not reduced, otherwise a smoothstep over {@code over} ticks. */
    public static float onset(float stoodTicks, float over) {
        if (!reduced()) {
            return 1.0f;
        }

        // over must be above zero. Example: stoodTicks 5 over 10 gives t 0.5 and a result of 0.5,
        // while stoodTicks 2.5 gives t 0.25 and about 0.156.
        float t = Math.max(0.0f, Math.min(1.0f, stoodTicks / over));
        return t * t * (3.0f - 2.0f * t);
    }

    /** Hand the gate to the shader through its {@code Calm} uniform. */
    public static void uniform(ShaderInstance shader) {
        shader.m_173356_("Calm").m_5985_(reduced() ? 1.0f : 0.0f);
    }

    // ----- vanilla -----

    /** Clears the sky flash at the end of each client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both phases fire every tick, and this filter keeps the clear to once per tick.
        if (event.phase == TickEvent.Phase.END) {
            clearSkyFlash();
        }
    }

    /** Clears the sky flash again at the start of each frame. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Clearing again at frame start covers anything that set the value after the last tick's
        // END.
        if (event.phase == TickEvent.Phase.START) {
            clearSkyFlash();
        }
    }

    /** Zeroes the level's sky flash while flashing is reduced. */
    private static void clearSkyFlash() {
        Minecraft mc = Minecraft.m_91087_();
        // The level is null outside a world. The value is written only when it reads positive and
        // the gate is on.
        if (mc.f_91073_ != null && mc.f_91073_.m_104819_() > 0 && reduced()) {
            mc.f_91073_.m_6580_(0);
        }
    }

    // ----- plumbing -----

    private static Boolean forced() {
        // The empty default sends a missing property to the null branch. Locale.ROOT keeps "TRUE"
        // or "ON" lowercasing the same under any default locale.
        String v = System.getProperty("inkwright.reduceFlashing", "").trim().toLowerCase(Locale.ROOT);
        return switch (v) {
        case "true", "on", "1" -> Boolean.TRUE;
        case "false", "off", "0" -> Boolean.FALSE;
        default -> null;
        };
    }
}
