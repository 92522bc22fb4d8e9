/*
 * Each client tick, reads the aura blade the local player rides and eases three smoothed values:
 * speed as a fraction of the blade's maximum, bank, and presence. These values drive a looping
 * wind sound. The FOV and camera-angle events then blend each value with its copy from the
 * previous tick by the partial tick, to widen the field of view and roll the camera. All state is
 * static; a logout or a missing player or level resets it and stops the sound.
 */
package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The felt effect of high-speed aura flight: blade speed and bank turn into
 * a wind sound, a field-of-view stretch and a camera roll, without taking
 * away the player's camera.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class SoaringExperience {
    /**
     * Each smoothed value keeps its previous-tick copy, so render-time events can blend between
     * ticks.
     */
    private static float speed, previousSpeed;
    private static float bank, previousBank;
    private static float presence, previousPresence;
    /**
     * The live wind sound, or null when none is playing.
     */
    private static AirstreamSound wind;

    private static int mountedTicks;
    private static boolean landing;
    /**
     * The blade ridden last tick. It is compared by identity, so moving to a different blade
     * counts as a fresh mount.
     */
    private static AuraBladeEntity ridden;

    private SoaringExperience() {}

    /** Ticks the rider has held the current blade, counted on the client. */
    public static int mountedTicks() { return mountedTicks; }

    private static void reset() {
        // The sound is stopped before its reference is dropped, so it doesn't keep playing after
        // the reset.
        if (wind != null) {
            wind.halt();
        }
        wind = null;
        ridden = null;
        mountedTicks = 0;
        landing = false;
        previousPresence = 0.0F;
        presence = 0.0F;
        previousBank = 0.0F;
        bank = 0.0F;
        previousSpeed = 0.0F;
        speed = 0.0F;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client.f_91074_;
        if (player == null || client.f_91073_ == null) {
            reset();
            return;
        }

        // The previous-tick copies are taken before any update, because blending in fov and camera
        // needs both ticks' values.
        previousSpeed = speed;
        previousBank = bank;
        previousPresence = presence;

        if (player.m_20202_() instanceof AuraBladeEntity blade) {
            if (ridden != blade) {               // fresh mount
                ridden = blade;
                mountedTicks = 0;
                landing = false;
            }
            mountedTicks++;
            // The maximum is floored at 0.1 before dividing, so a zero maximum gives no division
            // by zero.
            float maximum = (float) AuraSelf.flightSpeedOf(blade.control());
            float measured = Mth.m_14036_(blade.flightSpeed(1.0F) / Math.max(0.1F, maximum), 0.0F, 1.0F);
            // Each tick, speed closes 16% of the gap to the measured value: rising from 0 toward
            // 1, it reads 0.16, then 0.2944.
            speed += 0.16F * (measured - speed);
            // Bank is scaled by 22 before easing, so a blade bank of 11 gives a target of 0.5,
            // which is closed at 18% per tick.
            bank += 0.18F * (Mth.m_14036_(blade.bank(1.0F) / 22.0F, -1.0F, 1.0F) - bank);
            // Presence rises by 0.12 per tick while mounted, bounded between 0 and 1.
            presence = Mth.m_14036_(presence + 0.12F, 0.0F, 1.0F);

            // The landing sound plays only on the first tick this check holds. After that, the
            // wind follows at 32% of speed until a fresh mount clears the landing flag.
            if (blade.m_20164_() && !landing) {
                landing = true;
                client.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.35F, 1.65F, false);
            }
            // The wind sound is recreated and handed to the client's sound manager when none
            // exists or when its m_7801_ check is true.
            if (wind == null || wind.m_7801_()) {
                wind = new AirstreamSound(player);
                client.m_91106_().m_120367_(wind);
            }
            wind.follow(player, landing ? speed * 0.32F : speed);
        } else {
            ridden = null;
            mountedTicks = 0;
            landing = false;
            speed += 0.18F * (0.0F - speed);
            bank += 0.18F * (0.0F - bank);
            // Off the blade, presence falls by 0.12 per tick and stops at 0, while speed and bank
            // ease toward 0 at 18% per tick.
            presence = Math.max(0.0F, presence - 0.12F);
            if (wind != null) {
                wind.halt();
                wind = null;
            }
        }
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov() || presence <= 0.001F) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || event.getCamera().m_90592_() != client.f_91074_) return;
        float partial = (float) event.getPartialTick();
        float blended = Mth.m_14179_(partial, previousSpeed, speed);
        float amount = Mth.m_14179_(partial, previousPresence, presence);
        double configuredStrength = client.f_91066_.m_231925_().m_231551_();
        // At full presence, full speed and a strength of 1.0, the FOV is widened by 5.5%, so 70
        // becomes 73.85.
        event.setFOV(event.getFOV() * (1.0 + amount * blended * configuredStrength * 0.055));
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.m_91087_();
        if (presence <= 0.001F || client.f_91074_ == null || !client.f_91066_.m_231830_().m_231551_()
                || event.getCamera().m_90592_() != client.f_91074_) return;
        float partial = (float) event.getPartialTick();
        float turn = Mth.m_14179_(partial, previousBank, bank);
        float amount = Mth.m_14179_(partial, previousPresence, presence);
        // A bank of 1 at full presence changes the roll by 1.15 degrees, against the bank's sign.
        event.setRoll(event.getRoll() - 1.15F * turn * amount);
    }

    private static final class AirstreamSound extends AbstractTickableSoundInstance {
        private final LocalPlayer rider;
        private float intensity;

        private AirstreamSound(LocalPlayer rider) {
            super(SoundEvents.f_11886_, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.rider = rider;
            f_119578_ = true;
            f_119582_ = false;
            f_119573_ = 0.03F;
            f_119574_ = 1.0F;
        }

        private void follow(LocalPlayer player, float speed) {
            intensity = Mth.m_14036_(speed, 0.0F, 1.0F);
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_();
            f_119577_ = player.m_20189_();
        }

        private void halt() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // The sound stops itself once its rider is off any aura blade or m_213877_ holds, even
            // if tick has not yet halted it.
            if (!(rider.m_20202_() instanceof AuraBladeEntity) || rider.m_213877_()) {
                m_119609_();
                return;
            }
            // One field eases 12% per tick toward 0.03 + 0.20 × intensity, which is 0.23 at full
            // intensity. Another is set straight to 0.82 + 0.28 × intensity, which is 1.10 at full
            // intensity.
            f_119573_ += 0.12F * ((0.03F + intensity * 0.20F) - f_119573_);
            f_119574_ = 0.82F + intensity * 0.28F;
        }
    }
}
