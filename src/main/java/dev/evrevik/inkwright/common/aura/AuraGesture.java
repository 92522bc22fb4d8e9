package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.entity.AuraBladeEntity;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the aura gesture and of the aura spear throw.
 */
public final class AuraGesture {

    private AuraGesture() {}

    /**
     * The aura gesture. Riding the blade, it lands the blade. Sneaking, a
     * coated wright bursts, an uncoated one coats the held item. Otherwise it
     * calls the thrown spear home, mounts a drawn blade, or, when coated,
     * recalls thrown objects or redraws the blade. An uncoated wright
     * manifests the aura of a missing limb, or else coats themself, drawing
     * the blade when the main hand is empty.
     */
    public static void act(ServerPlayer player) {
        // Spectators and client-side levels skip the whole gesture.
        if (player.m_9236_() instanceof ServerLevel level && !player.m_5833_()) {
            if (!AuraEvents.mayReinforce(player)) return;
            AuraSelf self = AuraSelf.of(player);
            if (self == null) return;
            // Mounted: the blade lands instead.
            if (player.m_20202_() instanceof AuraBladeEntity blade) {
                // This is checked before sneaking, so a sneaking rider lands the blade rather than
                // bursting.
                blade.descend();
                player.m_5661_(Component.m_237115_("message.inkwright.aura.blade.landing")
                        .m_130940_(ChatFormatting.DARK_AQUA), true);
                return;
            }
            // Sneaking: burst when coated, otherwise coat the held item.
            if (player.m_6144_()) {
                if (self.isCoated()) {
                    AuraBurst.release(level, player, self);
                } else if (AuraKind.of(player.m_21205_()) != null) {
                    // markKinds runs only when pour succeeds. The rung is awarded only when both
                    // return true.
                    if (AuraObjects.pour(player) && self.markKinds()) {
                        AuraHooks.award(player, AuraSelf.Rung.KINDS);
                    }
                } else {
                    player.m_5661_(Component.m_237115_("message.inkwright.aura.sneak_nothing")
                            .m_130940_(ChatFormatting.DARK_AQUA), true);
                }
                return;
            }
            // This comes before the blade and coat branches, so while a spear is out the gesture
            // always calls it.
            if (self.hasSpearOut()) {
                callSpear(level, player, self);
                return;
            }
            // With a blade drawn, mount it.
            if (self.hasBlade() && self.mayFly()) {
                // Mounting needs both a drawn blade and mayFly. Without mayFly the gesture falls
                // through to the coat branches.
                mount(level, player, self);
                return;
            }
            if (self.isCoated()) {
                // Coated: recall thrown objects first.
                int called = AuraControl.recall(level, player, AuraGesture.AURA_COLOUR);
                if (called > 0) {
                    self.learn(2.0F);
                    AuraHooks.sync(player);
                    player.m_5661_(Component.m_237110_(
                            "message.inkwright.aura.recalled", called)
                            .m_130940_(ChatFormatting.AQUA), true);
                    return;
                }
                // Nothing to recall and a free hand: redraw the blade.
                if (!self.hasBlade() && player.m_21205_().m_41619_() && self.mayDrawBlade()) {
                    // The blade is redrawn only with an empty main hand and when nothing answered
                    // the recall.
                    self.drawBlade();
                    AuraHooks.sync(player);
                    Sfx.vfx(level, AuraFx.BLADE_DRAW, handOf(player), player.m_20154_(), 1F);
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_11739_, SoundSource.PLAYERS, 0.6F, 2.0F);
                    player.m_5661_(Component.m_237115_(
                            "message.inkwright.aura.blade.redrawn")
                            .m_130940_(ChatFormatting.AQUA), true);
                    return;
                }
                player.m_5661_(Component.m_237115_(
                        "message.inkwright.aura.nothing_to_call")
                        .m_130940_(ChatFormatting.DARK_AQUA), true);
                return;
            }
            // Uncoated: manifest a missing limb's aura if a socket is open,
            // otherwise coat the self.
            Limbs limbs = player.getCapability(Limbs.LIMBS).orElse(null);
            // The current game time decides which limb auras are still active.
            Limb socket = limbs == null ? null : openSocket(limbs, level.m_46467_());
            if (socket != null && self.mayManifestLimb()) {
                manifest(level, player, self, limbs, socket);
                return;
            }
            // The blade is drawn along with the coat only if the main hand is empty and
            // mayDrawBlade allows it.
            coat(level, player, self, player.m_21205_().m_41619_() && self.mayDrawBlade());
        }
    }

    // --- Spear ------------------------------------------------------------------------

    private static void callSpear(ServerLevel level, ServerPlayer player, AuraSelf self) {
        // Recall thrown objects, then call the spear home or catch it at once.
        int called = AuraControl.recall(level, player, AuraGesture.AURA_COLOUR);
        UUID id = self.spearId();
        // An unloaded or missing spear, or no recorded id, falls through to an immediate catch.
        Entity flying = id == null ? null : level.m_8791_(id);
        if (flying instanceof AuraSpearEntity spear
                && canFlyHome(level, spear)) {
            spear.callHome();
        } else {
            if (flying != null) flying.m_146870_();       // it cannot fly back: drop it
            catchSpear(level, player, self);
        }
        // Learning comes only from recalled objects, not from calling the spear.
        if (called > 0) self.learn(2.0F);
        AuraHooks.sync(player);
        player.m_5661_(Component.m_237115_("message.inkwright.aura.spear.called")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** Whether a thrown spear can still fly back: it is not removed and its
     *  block position is still active in the level. */
    public static boolean canFlyHome(ServerLevel level, AuraSpearEntity spear) {
        return !spear.m_213877_() && level.m_143340_(spear.m_20183_());
    }

    /** The spear is back in the wright's hand. */
    public static void catchSpear(ServerLevel level, ServerPlayer player, AuraSelf self) {
        // Passes whether the main hand is empty at the moment of the catch.
        self.catchSpear(player.m_21205_().m_41619_());
        Sfx.vfx(level, AuraFx.SPEAR_RETURN, handOf(player), player.m_20154_(), 1F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12516_, SoundSource.PLAYERS, 0.8F, 1.4F);
        AuraHooks.sync(player);
    }

    /**
     * Throws the drawn aura blade as a spear. Returns whether a spear was
     * thrown.
     */
    public static boolean throwSpear(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (player.m_5833_() || !AuraEvents.mayReinforce(player)) return false;
        AuraSelf self = AuraSelf.of(player);
        if (self == null || !self.hasBlade() || !self.mayThrowSpear()) return false;
        // Only with an empty main hand.
        if (!player.m_21205_().m_41619_()) return false;
        if (player.m_20202_() instanceof AuraBladeEntity) return false;
        // The spear needs more than 20 charge in the self-coat.
        if (self.selfCharge() <= 20) {
            player.m_5661_(Component.m_237110_(
                    "message.inkwright.aura.spear.thin", 20)
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return false;
        }
        AuraSpearEntity spear = new AuraSpearEntity(level, player);
        // Record the spear before it is spawned, signed with the level's game time.
        self.throwSpear(spear.m_20148_(), level.m_46467_());
        // The spear carries the wright's control and self-coat strength.
        spear.setControl(self.control());
        spear.setStrength(self.selfStrength());
        // Thrown along the wright's look.
        spear.m_37251_(player, player.m_146909_(), player.m_146908_(), 0F, 2.5F, 0F);
        if (!level.m_7967_(spear)) {
            self.unthrow();                  // spawn refused: undo the throw
            AuraHooks.sync(player);
            return false;
        }
        Sfx.vfx(level, AuraFx.SPEAR_THROW, handOf(player), player.m_20154_(), 1F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1F, 1.3F);
        AuraHooks.sync(player);
        return true;
    }

    /**
     * Where a manifested limb shows beside the wright: on the limb's own
     * side, arms at shoulder height and legs low.
     */
    public static Vec3 socketOf(ServerPlayer player, Limb socket) {
        // Right is the clockwise turn from FORWARD: forward(yaw) is
        // (-sin, cos), so its clockwise rotation is (-cos, -sin).
        double yRad = Math.toRadians(player.f_20883_);
        // Uses body yaw, so the limb follows the body rather than the head. At yaw 0 forward is
        // (0, 1), +z, and right is (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yRad), 0, -Math.sin(yRad));
        boolean left = socket == Limb.LEFT_ARM
                || socket == Limb.LEFT_LEG;
        // Arms sit 0.35 to the side at 1.35 high, and legs 0.12 at 0.6. Left limbs take the
        // negative side.
        double side = (socket.isArm() ? 0.35 : 0.12) * (left ? -1 : 1);
        double height = socket.isArm() ? 1.35 : 0.6;
        return player.m_20182_().m_82549_(right.m_82490_(side)).m_82520_(0, height, 0);
    }

    /**
     * Point just ahead of the wright's main hand, where hand effects are
     * drawn.
     */
    public static Vec3 handOf(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // This is the horizontal perpendicular of the look. Looking along +z, (0, 0, 1), gives
        // (-1, 0, 0).
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // When looking straight up or down the vector is near zero and is left unnormalised, so
        // the sideways offset all but vanishes.
        if (right.m_82556_() > 1.0e-6) right = right.m_82541_();
        // Left-handed players get the hand point on the other side.
        boolean main = player.m_5737_() == HumanoidArm.RIGHT;
        return player.m_146892_()
                .m_82549_(look.m_82490_(0.4))                 // shoulder-forward, not ON the camera
                .m_82549_(right.m_82490_(main ? 0.35 : -0.35))
                .m_82520_(0, -0.4, 0);                     // hand level, not eye level
    }

    // --- Blade ------------------------------------------------------------------------

    /** Launch speed of a thrown spear. */
    public static final float SPEAR_SPEED = 2.5F;

    /** Spawns an aura blade at the wright and mounts it. */
    private static void mount(ServerLevel level, ServerPlayer player, AuraSelf self) {
        AuraBladeEntity blade = new AuraBladeEntity(level);
        blade.setControl(self.control());
        // The blade faces the wright's yaw with zero pitch.
        blade.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0F);
        // If the spawn is refused, nothing else happens and no message is shown.
        if (!level.m_7967_(blade)) return;
        // If mounting fails, the spawned blade is removed, so no riderless blade is left behind.
        if (!player.m_7998_(blade, true)) { blade.m_146870_(); return; }
        Sfx.vfx(level, AuraFx.MOUNT, player.m_20182_(), player.m_20154_(), 1F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7F, 1.4F);
        player.m_5661_(Component.m_237115_("message.inkwright.aura.blade.mounted")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    // --- Limbs ------------------------------------------------------------------------

    /**
     * The first limb slot that is filled but has no active aura, or
     * {@code null}.
     */
    @Nullable
    private static Limb openSocket(Limbs limbs, long now) {
        for (Limb limb : Limb.values()) {
            // Limb.values() order decides which open socket is taken first.
            if (limbs.has(limb) && !limbs.auraActive(limb, now)) return limb;
        }
        return null;
    }

    /**
     * Manifests an aura limb at the socket, spending the whole Weft reserve;
     * how long it lasts depends on control.
     */
    private static void manifest(ServerLevel level, ServerPlayer player, AuraSelf self,
                                 Limbs limbs,
                                 Limb socket) {
        if (!((Object) player.getCapability(WeftCapability.WEFT).orElse(null)
                instanceof Weft weft)) return;
        // It needs the same nearly full reserve as a coat.
        if (!weft.isInfinite() && weft.current() < weft.max() * Aura.REQUIRED) {
            player.m_5661_(Component.m_237115_("message.inkwright.aura.not_full")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (!weft.isInfinite()) {         // an infinite reserve is never charged
            weft.spend(weft.current());
            // The reserve is synced only when it actually changed.
            InkwrightNetwork.syncTo(player, weft);
        }
        long now = level.m_46467_();
        // The aura's end is stamped in game ticks: now plus a duration that depends on control.
        limbs.markAura(socket, now + AuraSelf.auraLimbTicksOf(self.control()), now);
        LimbEvents.settleAura(player);
        self.learn(4.0F);
        AuraHooks.sync(player);
        Vec3 drift = socketOf(player, socket);
        Sfx.vfx(level, AuraFx.LIMB_MANIFEST, drift, player.m_20154_(), 1F);
        level.m_6263_(null, drift.f_82479_, drift.f_82480_, drift.f_82481_, SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.6F, 1.9F);
        player.m_5661_(Component.m_237110_("message.inkwright.aura.limb.manifested",
                        Component.m_237115_(socket.translationKey()))
                .m_130940_(ChatFormatting.AQUA), true);
    }

    // --- Self coat --------------------------------------------------------------------

    /**
     * The wright coats themself, spending the whole Weft reserve, and draws
     * the blade as well when asked. An infinite reserve is checked but never
     * charged.
     */
    private static void coat(ServerLevel level, ServerPlayer player,
                             AuraSelf self, boolean draw) {
        // Refused before any cost when the wright is not practised enough.
        if (!self.maySelfCoat()) {
            // Control is shown as a percent, so 0.2 shows as 20. The 35 is only displayed;
            // maySelfCoat makes the decision.
            player.m_5661_(Component.m_237110_(
                            "message.inkwright.aura.not_practised",
                            Math.round(self.control() * 100), 35)
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return;
        if (!weft.isInfinite() && weft.current() < weft.max() * Aura.REQUIRED) {
            player.m_5661_(Component.m_237115_("message.inkwright.aura.not_full")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        // The reserve is spent whole.
        if (!weft.isInfinite()) {
            // The cost is taken before coatSelf runs, so the coat is never granted for free on a
            // finite reserve.
            weft.spend(weft.current());
            InkwrightNetwork.syncTo(player, weft);
        }

        self.coatSelf();
        if (draw) self.drawBlade();
        self.learn(4.0F);
        AuraHooks.sync(player);

        // The pour effect is sized to the wright's height.
        Vec3 eye = player.m_20182_();
        // "eye" holds the wright's position rather than eye height. The effect, the thump and the
        // sound all start there, and the effect is sized by the wright's height.
        Sfx.vfx(level, AuraFx.POUR_SELF, eye, player.m_20154_(), player.m_20206_());
        if (draw) Sfx.vfx(level, AuraFx.BLADE_DRAW, handOf(player), player.m_20154_(), 1.0F);
        Kickback.thump(level, eye, 0.35F, 12.0);
        level.m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_, SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.6F, draw ? 2.0F : 1.7F);
        player.m_5661_(Component.m_237115_(draw
                        ? "message.inkwright.aura.blade.drawn"
                        : "message.inkwright.aura.self_coated")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** Colour of the wright's aura, as ARGB. */
    public static final int AURA_COLOUR = 0xFF9EDBFF;
}
