/*
 * Plays an occasional quiet ambient note at the end of each client tick while the local player
 * stands on fallow ground, as judged by ClientChunkWeft. One static countdown carries over between
 * ticks. It only runs down while every guard passes, so pausing or stepping off fallow ground
 * freezes it rather than resetting it.
 */
package dev.evrevik.inkwright.client.strain;

import dev.evrevik.inkwright.client.ClientChunkWeft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sparse, low notes while the player stands on fallow ground.
 *
 * <p>Each note is a quiet, non-attenuated AMBIENT sound, played at a random gap of
 * eight to fifteen seconds.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class FallowAmbience {

    private static final int MIN_GAP_TICKS = 20 * 8;
    private static final int MAX_GAP_TICKS = 20 * 15;
    private static final float VOLUME = 0.30F;

    /**
     * Starts at the minimum gap, so the first note comes after eight seconds' worth of qualifying
     * ticks.
     */
    private static int countdown = MIN_GAP_TICKS;

    private FallowAmbience() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            return;
        }
        // Fallow ground only.
        if (!ClientChunkWeft.isFallow(minecraft.f_91074_.m_20183_())) {
            return;
        }
        // Pre-decrement: starting from 160, the note fires on the 160th qualifying tick, when the
        // counter reaches 0.
        if (--countdown > 0) {
            return;
        }

        RandomSource random = minecraft.f_91073_.f_46441_;
        // m_188503_(141) yields 0..140, so the next gap is 160..300 ticks, and both bounds can
        // occur.
        countdown = MIN_GAP_TICKS + random.m_188503_(MAX_GAP_TICKS - MIN_GAP_TICKS + 1);
        // Only a roll of 0 out of four picks the first event, so it plays about a quarter of the
        // time.
        SoundEvent chosen = random.m_188503_(4) == 0
                ? SoundEvents.f_11689_.m_203334_() : SoundEvents.f_11742_.m_203334_();
        // Pitch spans 0.55 up to just under 0.75.
        float pitch = 0.55F + random.m_188501_() * 0.20F;
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(
                chosen.m_11660_(), SoundSource.AMBIENT, VOLUME, pitch,
                SoundInstance.m_235150_(), false, 0,
                SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true));
    }
}
