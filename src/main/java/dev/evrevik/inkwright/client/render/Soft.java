package dev.evrevik.inkwright.client.render;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Soft particles: a copy of the depth buffer taken after block entities, which
 * the soft render types of {@link InkwrightRenderTypes#soft} test against so
 * fog, smoke and haze fade into terrain instead of cutting against it. The copy
 * is taken only while something soft is showing or was asked for.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Soft {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** True once the depth copy was taken this frame. */
    private static boolean ready;

    /** Whether the missing soft shader warning was already logged. */
    private static boolean warned;

    private Soft() {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // one copy per frame, after block entities
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        // no copy yet this frame
        ready = false;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // With nothing soft wanted, no copy is taken and no shader check runs.
        if (!wanted(mc.f_91073_.m_46467_())) return;
        // shader packs get the hard-cut fallback
        if (ShaderPacks.isActive()) return;
        // the soft shaders must have loaded
        if (!InkwrightShaders.softReady()) {
            if (!warned) {
                warned = true;
                LOGGER.warn("Inkwright: the soft particle shaders did not load; fog, smoke and haze cut against terrain as they did before batch B9 (logged once)");
            }
            return;
        }

        FrameCopy.depth(mc.m_91385_());
        // This is set only once the copy call has returned.
        ready = true;
    }

    /**
     * Long.MIN_VALUE means no ask yet. It fails the window test for any ordinary tick.
     */
    private static long askedAt = Long.MIN_VALUE;

    /** Asks for the depth copy at the given tick, ahead of a soft effect about to begin. */
    public static void ask(long now) {
        askedAt = now;
    }

    private static boolean wanted(long now) {
        // an ask counts for the tick it was made and the two after
        if (askedAt <= now && askedAt >= now - 2) return true;
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Kind kind = live.effect().kind();
            // Only HAZE and SMOKE keep the copy wanted on their own.
            if (kind == Sfx.Kind.HAZE || kind == Sfx.Kind.SMOKE) return true;
        }
        return false;
    }

    /** Whether soft washes and particles should test depth this frame. */
    public static boolean ready() {
        return ready;
    }

    /** A render type for particle art: soft when a depth copy stands behind it, a cut otherwise. */
    public static RenderType lit(ResourceLocation art) {
        // This follows whatever onStage last set. A call made before this frame's stage sees the
        // previous frame's answer.
        return ready ? InkwrightRenderTypes.soft(art) : InkwrightRenderTypes.trail(art);
    }

    /** The covering render type: soft when the depth copy is ready, dark otherwise. */
    public static RenderType cover(ResourceLocation art) {
        return ready ? InkwrightRenderTypes.softCover(art) : InkwrightRenderTypes.dark(art);
    }
}
