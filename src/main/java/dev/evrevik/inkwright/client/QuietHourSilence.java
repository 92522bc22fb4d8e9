package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.LedgerFigures;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Quiet Hour silences what it touches: while a Quiet Hour shockwave is live,
 * every sound resolving INSIDE its sphere is dropped. Master, music and record
 * sounds are left alone.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class QuietHourSilence {
    private QuietHourSilence() {}

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        var sound = event.getSound();
        // A null sound has nothing to position or drop.
        if (sound == null || sound.m_7796_()) return;
        var src = sound.m_8070_();
        // These sources are never silenced, whatever their position.
        if (src == SoundSource.MASTER || src == SoundSource.MUSIC || src == SoundSource.RECORDS) return;
        var mc = Minecraft.m_91087_();
        // Without a level there is no game time to check live effects against.
        if (mc.f_91073_ == null) return;
        if (hushed(mc.f_91073_.m_46467_(), sound.m_7772_(), sound.m_7780_(), sound.m_7778_())) {
            // A null sound makes the sound system skip this play.
            event.setSound(null);
        }
    }

    /** Is (x, y, z) inside a live Quiet Hour sphere? Pure over the client effect set. */
    static boolean hushed(long now, double x, double y, double z) {
        // Effects are matched by the path of the figure id only, not by its namespace.
        String figure = LedgerFigures.QUIET_HOUR.id().m_135815_();
        for (var live : ClientEffects.active(now)) {
            var e = live.effect();
            if (e.kind() != Sfx.Kind.SHOCKWAVE) continue;
            if (!figure.equals(e.figure())) continue;
            double dx = x - e.x(), dy = y - e.y(), dz = z - e.z();
            // Squared distances avoid a square root. The boundary counts as inside: with radius 4,
            // a point 4 blocks away is hushed.
            if (dx * dx + dy * dy + dz * dz <= e.radius() * e.radius()) return true;
        }
        return false;
    }
}
