package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Far Eye: the Wright's eye travels along the sight line and stays there for a while, while the body waits
 * where it stood, marked by an Interaction hitbox. The eye returns when the hold runs out, after a cast, or
 * when the body is found, struck or caught in a blast.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class FarEye {

    public static final int INK = 0xFF6AC090;
    public static final double REACH = 512.0;      // farthest the eye can travel
    public static final double MIN = 3.0;          // shorter than this and the cast is refunded
    public static final int TRAVEL = 20;           // ticks of the glide out

    public static final int HOLD = 1200;           // ticks the eye may stay out
    public static final int RETURN = 6;            // ticks of the glide home

    public static final double FOUND = 2.0;        // how close a foe must be to the body to find it

    // Ticks after the start when the body's effect is shown.
    static final int BODY_LIT = 8;

    public static final String BODY_TAG = "inkwright_far_eye_body";

    // Persistent-data key holding where the body waits, so a relog can bring the Wright back.
    private static final String KEPT = "inkwright.far_eye_body";

    private static final int OUT = 0;
    private static final int HELD = 1;
    private static final int BACK = 2;

    private FarEye() { }

    /**
     * One Far Eye sight, server side; one per Wright.
     */
    static final class Sight {
        final UUID wright;
        final ResourceKey<Level> dimension;
        final Vec3 body;        // where the Wright's body waits
        final Vec3 bodyEye;     // eye position at the body
        final float yaw;
        final float pitch;
        final Vec3 eye;         // where the eye stands
        final Vec3 eyeFeet;     // feet position under the eye
        final long start;
        final UUID stand;       // the body's Interaction hitbox
        final int eyeHandle;
        final int bodyHandle;
        final int ghostKey;
        int phase = OUT;
        long backStart;         // when the return began
        boolean cast;           // a spell was cast while out
        long castAt;

        Sight(UUID wright, ResourceKey<Level> dimension, Vec3 body, Vec3 bodyEye,
              float yaw, float pitch, Vec3 eye, Vec3 eyeFeet, long start, UUID stand, int eyeHandle, int bodyHandle,
              int ghostKey) {
            this.wright = wright;
            this.dimension = dimension;
            this.body = body;
            this.bodyEye = bodyEye;
            this.yaw = yaw;
            this.pitch = pitch;
            this.eye = eye;
            this.eyeFeet = eyeFeet;
            this.start = start;
            this.stand = stand;
            this.eyeHandle = eyeHandle;
            this.bodyHandle = bodyHandle;
            this.ghostKey = ghostKey;
        }
    }

    /**
     * One sight per Wright UUID, held in memory only. After a restart, only the KEPT tag brings a
     * Wright back.
     */
    private static final Map<UUID, Sight> SIGHTS = new HashMap<>();
    private static boolean watching;

    public static void forgetAll() {
        SIGHTS.clear();
    }

    /**
     * Whether the Wright's eye is out.
     */
    public static boolean out(Player wright) {
        return SIGHTS.containsKey(wright.m_20148_());
    }

    /**
     * Where the eye stands (feet position). Null when the Wright is not out.
     */
    public static Vec3 eyeOf(Player wright) {
        Sight sight = SIGHTS.get(wright.m_20148_());
        return sight == null ? null : sight.eyeFeet;
    }

    /**
     * Where the Wright's body waits. Null when the Wright is not out.
     */
    public static Vec3 bodyOf(Player wright) {
        Sight sight = SIGHTS.get(wright.m_20148_());
        return sight == null ? null : sight.body;
    }

    /**
     * The first cast other than Far Eye itself while the eye is out starts the return shortly after.
     */
    public static void watchCasts() {
        // Keeps the listener from being registered twice when this is called again.
        if (watching) {
            return;
        }
        watching = true;
        SubArts.watch((caster, spell) -> {
            Sight sight = SIGHTS.get(caster.m_20148_());
            // Only the first cast counts. Casts made during the return are ignored.
            if (sight == null || sight.cast || sight.phase == BACK) {
                return;
            }
            // Far Eye's own cast does not count.
            if (spell == UltimateFiguresA.FAR_EYE) {
                return;
            }
            sight.cast = true;
            sight.castAt = caster.m_284548_().m_46467_();
            Passage.say(caster, "message.inkwright.far_eye.cast");
        });
    }

    public static void send(ServerLevel level, Player caster) {
        Sight was = SIGHTS.get(caster.m_20148_());
        // The old sight is ended first, so its hitbox and remembered spot are gone before the new
        // ones are written.
        if (was != null) {
            // One eye only.
            finish(level.m_7654_(), was, caster, true);
        }

        // 1. Where the eye goes: along the sight line up to the first solid or unloaded block.
        Vec3 from = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 point = from;
        // Steps one block at a time along the look vector, at most 512 steps, and stops at the
        // first unloaded or solid cell. If the first step is already blocked, point stays at from,
        // its distance is 0, and the cast is refunded.
        for (int d = 1; d <= (int) REACH; d++) {
            Vec3 next = from.m_82549_(look.m_82490_(d));
            BlockPos cell = BlockPos.m_274446_(next);
            if (!level.m_46749_(cell) || level.m_8055_(cell).m_280555_()) {
                break;
            }
            point = next;
        }
        if (point.m_82554_(from) < MIN) {
            // Nowhere for the eye to stand: refund.
            Ultimates.spare(caster);
            Passage.say(caster, "message.inkwright.far_eye.nowhere");
            return;
        }
        long now = level.m_46467_();
        Vec3 body = caster.m_20182_();

        // Lift the eye's feet by up to four blocks until there is room to stand.
        Vec3 eyeFeet = point.m_82492_(0.0, caster.m_20192_(), 0.0);
        // At most four one-block lifts. If none of them fits, the feet still end four blocks up,
        // and that last spot is not checked.
        for (int lift = 0; lift < 4 && !fits(level, eyeFeet); eyeFeet = eyeFeet.m_82520_(0.0, 1.0, 0.0), lift++) {
        }
        // Rebuilt from the lifted feet so the eye stays exactly one eye height above eyeFeet.
        point = eyeFeet.m_82520_(0.0, caster.m_20192_(), 0.0);

        // 2. The body's hitbox, sized like the Wright.
        Interaction stand = EntityType.f_271243_.m_20615_(level);
        // Stays null if the hitbox cannot be made or added. found() then returns true on the first
        // OUT or HELD tick, so the sight ends at once and the Wright goes home.
        UUID standId = null;
        if (stand != null) {
            CompoundTag size = new CompoundTag();
            size.m_128350_("width", caster.m_20205_());
            size.m_128350_("height", caster.m_20206_());
            stand.m_20258_(size);
            stand.m_7678_(body.f_82479_, body.f_82480_, body.f_82481_, caster.m_146908_(), 0.0F);
            stand.m_20049_(BODY_TAG);
            if (level.m_7967_(stand)) {
                standId = stand.m_20148_();
            }
        }

        // Handles mix level time and the caster's m_19879_ value, with bit 28 forced on. Example:
        // now = 100 and m_19879_ = 5 give 100*37 + 5*101 = 4205, then 4205 | 0x10000000 =
        // 0x1000106D.
        int eyeHandle = (int) (now * 37L + caster.m_19879_() * 101L) | 0x10000000;
        // XOR with a nonzero constant that leaves bit 28 alone, so bodyHandle always differs from
        // eyeHandle and both keep bit 28 set.
        int bodyHandle = eyeHandle ^ 0x00F0F0F0;
        int ghostKey = Sfx.standingKey(caster.m_20148_(), now, "far_eye");
        Sight sight = new Sight(caster.m_20148_(), level.m_46472_(), body, from,
                caster.m_146908_(), caster.m_146909_(), point, eyeFeet, now, standId, eyeHandle, bodyHandle, ghostKey);
        SIGHTS.put(caster.m_20148_(), sight);

        // Remember where the body waits, so a relog brings the Wright back to it.
        CompoundTag kept = new CompoundTag();
        kept.m_128359_("dim", level.m_46472_().m_135782_().toString());
        kept.m_128347_("x", body.f_82479_);
        kept.m_128347_("y", body.f_82480_);
        kept.m_128347_("z", body.f_82481_);
        kept.m_128350_("yaw", caster.m_146908_());
        // Stored so restore can put the flight flag back as it was before send set it.
        kept.m_128379_("mayfly", caster.m_150110_().f_35936_);
        caster.getPersistentData().m_128365_(KEPT, kept);

        ghost(level, sight, caster);

        try (Sfx.As ignored = Sfx.as(UltimateFiguresA.FAR_EYE)) {
            Sfx.impact(level, from, Screen.Impact.SNAP, 8.0, INK);
            Sfx.arc(level, from, point, INK, 50, Sfx.Voice.SILENT);
            Sfx.vfxRide(level, caster, "fig_far_eye_eye", new Vec3(0.0, caster.m_20192_() + 0.9, 0.0),
                    look, 1.0F, eyeHandle);
        }
        // While out the Wright is hidden, weightless and allowed to fly.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 1246, 0, false, false));
        // The effect above lasts 1246 ticks, longer than TRAVEL + HOLD + RETURN = 1226, so it
        // outlasts a full sight; restore removes it. Both flags set here are undone in restore.
        caster.m_20242_(true);
        caster.m_150110_().f_35936_ = true;
        if (caster instanceof ServerPlayer wright) {
            wright.m_6885_();
        }
        level.m_5594_(null, BlockPos.m_274446_(body), SoundEvents.f_11898_, SoundSource.PLAYERS, 1.0F, 0.7F);
        Passage.say(caster, "message.inkwright.far_eye.sent", (int) Math.round(point.m_82554_(from)));
    }

    // Shows the standing ghost that marks the waiting body.
    private static void ghost(ServerLevel level, Sight sight, Player wright) {
        try (Sfx.As ignored = Sfx.as(UltimateFiguresA.FAR_EYE, sight.ghostKey, 30)) {
            Sfx.ghost(level, sight.body, sight.yaw, wright.m_19879_(), INK, 30);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SIGHTS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterates over a copy because finish removes entries from SIGHTS, and removing from the
        // live HashMap while iterating would throw.
        for (Sight sight : List.copyOf(SIGHTS.values())) {
            tick(server, sight);
        }
    }

    private static void tick(MinecraftServer server, Sight sight) {
        ServerLevel level = server.m_129880_(sight.dimension);
        Player wright = level == null ? null : level.m_46003_(sight.wright);
        // Covers a Wright who is offline or in another level. elsewhere may be null, and finish
        // then only cleans up.
        if (wright == null) {
            // The Wright is not in the sight's level: end it wherever they are.
            ServerPlayer elsewhere = server.m_6846_().m_11259_(sight.wright);
            finish(server, sight, elsewhere, false);
            return;
        }
        if (!wright.m_6084_()) {
            finish(server, sight, wright, false);
            return;
        }
        long now = level.m_46467_();

        // A foe next to the body (or a lost hitbox) brings the eye home at once, unless already returning.
        if (sight.phase != BACK && found(level, sight)) {
            Passage.say(wright, "message.inkwright.far_eye.found");
            finish(server, sight, wright, true);
            return;
        }

        // The ghost is shown again every 20 ticks under the same ghostKey, so it stays up for the
        // whole sight.
        if ((now - sight.start) % 20L == 0) {
            ghost(level, sight, wright);
        }
        // Fires on exactly one tick, BODY_LIT (8) ticks after start.
        if (now - sight.start == BODY_LIT) {
            try (Sfx.As ignored = Sfx.as(UltimateFiguresA.FAR_EYE)) {
                Sfx.vfx(level, "fig_far_eye_body", sight.bodyEye, Vec3.m_82498_(0.0F, sight.yaw),
                        1.0F, sight.bodyHandle);
            }
        }

        if (sight.phase == OUT) {
            // TRAVEL is 20 ticks, so at 10 ticks in t = 0.5. When t reaches 1 the phase moves to
            // HELD.
            double t = Math.min(1.0, (now - sight.start) / (double) TRAVEL);
            // Smoothstep. t = 0.25 gives 0.15625 and t = 0.5 gives 0.5, so the glide is slow at
            // both ends.
            double eased = t * t * (3.0 - 2.0 * t); // eases in and out
            Kickback.put(wright, sight.body.m_165921_(sight.eyeFeet, eased));
            if (t >= 1.0) {
                sight.phase = HELD;
            }
            return;
        }

        if (sight.phase == HELD) {
            // Squared distance. 16.0 is 4 blocks, and 0.04 is 0.2 blocks.
            double drift = wright.m_20182_().m_82557_(sight.eyeFeet); // squared distance
            if (drift > 16.0) {
                // Moved too far from the eye: end without going home.
                finish(server, sight, wright, false);
                return;
            }
            // Small drifts under 0.2 blocks are left alone rather than corrected every tick.
            if (drift > 0.04) {
                Kickback.put(wright, sight.eyeFeet);
            }
            // Return when the hold runs out, or shortly after a cast.
            if (now >= sight.start + TRAVEL + HOLD || (sight.cast && now >= sight.castAt + 10L)) {
                // Starts the return 1220 ticks after start (TRAVEL + HOLD), or 10 ticks after the
                // first counted cast.
                sight.phase = BACK;
                sight.backStart = now;
                try (Sfx.As ignored = Sfx.as(UltimateFiguresA.FAR_EYE)) {
                    Sfx.vfxKill(level, sight.eye, "fig_far_eye_eye", sight.eyeHandle);
                    Sfx.vfx(level, "fig_far_eye_close", sight.eye, wright.m_20154_(), 1.0F);
                    Sfx.arc(level, sight.eye, sight.bodyEye, INK, 16, Sfx.Voice.SILENT);
                }
            }
            return;
        }

        // Returning: glide from the eye back to the body.
        double t = Math.min(1.0, (now - sight.backStart) / (double) RETURN);
        Kickback.put(wright, sight.eyeFeet.m_165921_(sight.body, t));
        if (t >= 1.0) {
            finish(server, sight, wright, true);
        }
    }

    // Two free blocks at the feet.
    private static boolean fits(ServerLevel level, Vec3 feet) {
        BlockPos at = BlockPos.m_274446_(feet);
        return !level.m_8055_(at).m_280555_() && !level.m_8055_(at.m_7494_()).m_280555_();
    }

    // The body counts as found when its hitbox is gone or a living enemy is near it.
    private static boolean found(ServerLevel level, Sight sight) {
        // While the body's chunk is unloaded the hitbox cannot be looked up and no foe can be near it.
        if (!level.m_46749_(BlockPos.m_274446_(sight.body))) {
            return false;
        }
        // A null or dead hitbox counts as found.
        Entity stand = sight.stand == null ? null : level.m_8791_(sight.stand);
        if (stand == null || !stand.m_6084_()) {
            return true;
        }
        // The box is the body point grown by FOUND (2) on each side, a 4x4x4 cube. Only living
        // Mobs that are Enemy count.
        return !level.m_6443_(Mob.class, new AABB(sight.body, sight.body).m_82400_(FOUND),
                mob -> mob instanceof Enemy && mob.m_6084_()).isEmpty();
    }

    /**
     * Ends a sight: removes the hitbox and effects, then gives the Wright back their body.
     *
     * @param home whether to put the Wright back at the body's spot
     */
    static void finish(MinecraftServer server, Sight sight, Player wright, boolean home) {
        // Removed first, so out() already reads false while the Wright is being restored.
        SIGHTS.remove(sight.wright);

        ServerLevel level = server.m_129880_(sight.dimension);
        if (level != null) {
            Entity stand = sight.stand == null ? null : level.m_8791_(sight.stand);
            if (stand != null) {
                stand.m_146870_();
            }
            try (Sfx.As ignored = Sfx.as(UltimateFiguresA.FAR_EYE)) {
                Sfx.vfxKill(level, sight.eye, "fig_far_eye_eye", sight.eyeHandle);
                Sfx.vfxKill(level, sight.bodyEye, "fig_far_eye_body", sight.bodyHandle);
            }
            Sfx.unstand(level, sight.body, UltimateFiguresA.FAR_EYE, sight.ghostKey, 4.0);
        }
        if (wright == null) {
            return;
        }
        // Only a Wright standing in the sight's level is moved home; one found elsewhere is just
        // restored.
        if (home && level != null && wright.m_9236_() == level) {
            wright.m_146922_(sight.yaw);
            Kickback.put(wright, sight.body);
            level.m_5594_(null, BlockPos.m_274446_(sight.body),
                    SoundEvents.f_11897_, SoundSource.PLAYERS, 0.8F, 1.3F);
        }
        restore(wright);
    }

    // Undoes what send applied to the Wright and clears the remembered body spot.
    private static void restore(Player wright) {
        CompoundTag kept = wright.getPersistentData().m_128469_(KEPT);
        wright.m_20242_(false);
        wright.m_21195_(MobEffects.f_19609_);
        wright.m_183634_();
        // The mayfly key exists only if send wrote it. Without it the Wright's flight flags are
        // left as they are.
        if (kept.m_128441_("mayfly")) {
            // Flight stays on when either m_7500_ or m_5833_ holds, even if it was off before
            // send.
            wright.m_150110_().f_35936_ = kept.m_128471_("mayfly") || wright.m_7500_() || wright.m_5833_();
            // f_35935_ is cleared as well whenever f_35936_ ends up false.
            if (!wright.m_150110_().f_35936_) {
                wright.m_150110_().f_35935_ = false;
            }
            if (wright instanceof ServerPlayer player) {
                player.m_6885_();
            }
        }
        // The remembered spot is cleared last, after it has been read above, so a later login does
        // not carry the Wright again.
        wright.getPersistentData().m_128473_(KEPT);
    }

    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        // SIGHTS lives only on the server, so client-side events are skipped.
        if (!(event.getEntity() instanceof Player wright) || wright.m_9236_().m_5776_()) {
            return;
        }
        // Any hit on a Wright who is out is cancelled. A hit from another player also ends the
        // sight, going home.
        Sight sight = SIGHTS.get(wright.m_20148_());
        if (sight == null) {
            return;
        }
        // The Wright cannot be hurt while out.
        event.setCanceled(true);

        // A hit from another player sends the eye home.
        if (event.getSource().m_7639_() instanceof Player striker && striker != wright
                && wright.m_9236_() instanceof ServerLevel level) {
            Passage.say(wright, "message.inkwright.far_eye.struck");
            finish(level.m_7654_(), sight, wright, true);
        }
    }

    /**
     * Striking the waiting body ends the sight and passes the striker's attack damage on to the Wright.
     */
    @SubscribeEvent
    public static void onStruck(AttackEntityEvent event) {
        // Only tagged Interactions are handled. The attack itself is cancelled, so the hitbox
        // takes nothing.
        if (!(event.getTarget() instanceof Interaction stand) || !stand.m_19880_().contains(BODY_TAG)
                || !(stand.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        event.setCanceled(true);
        // Copied for the same reason: finish removes the sight inside the loop.
        for (Sight sight : List.copyOf(SIGHTS.values())) {
            if (!stand.m_20148_().equals(sight.stand)) {
                continue;
            }
            Player wright = level.m_46003_(sight.wright);
            Player striker = event.getEntity();
            // Finish has to run before the damage below. While the sight is still in SIGHTS,
            // onAttacked cancels every hit on the Wright, so the passed-on damage would be lost.
            finish(level.m_7654_(), sight, wright, true);
            if (wright != null) {
                Passage.say(wright, "message.inkwright.far_eye.found");
                // The damage equals the striker's attack-damage attribute value.
                wright.m_6469_(level.m_269111_().m_269075_(striker),
                        (float) striker.m_21133_(Attributes.f_22281_));
            }
        }
    }

    // An explosion near the body sends the eye home.
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || SIGHTS.isEmpty()) {
            return;
        }
        Vec3 blast = event.getExplosion().getPosition();
        for (Sight sight : List.copyOf(SIGHTS.values())) {
            // Only sights in this level whose body is under 5 blocks from the blast are ended.
            if (!sight.dimension.equals(level.m_46472_())
                    || sight.body.m_82554_(blast) >= 5.0) {
                continue;
            }
            Player wright = level.m_46003_(sight.wright);
            finish(level.m_7654_(), sight, wright, true);
        }
    }

    // Death ends the sight without going home.
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player wright) || !(wright.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Sight sight = SIGHTS.get(wright.m_20148_());
        if (sight != null) {
            finish(level.m_7654_(), sight, wright, false);
        }
    }

    // Logging out while out: remove the hitbox and leave the Wright at the body's spot.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player wright = event.getEntity();
        Sight sight = SIGHTS.get(wright.m_20148_());
        if (sight == null || !(wright.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Cleans up here directly: the Wright is moved to the body only when in the sight's
        // dimension, then restore clears the remembered spot.
        SIGHTS.remove(sight.wright);

        Entity stand = sight.stand == null ? null : level.m_8791_(sight.stand);
        if (stand != null) {
            stand.m_146870_();
        }
        if (wright.m_9236_().m_46472_().equals(sight.dimension)) {
            wright.m_7678_(sight.body.f_82479_, sight.body.f_82480_, sight.body.f_82481_, sight.yaw, sight.pitch);
        }
        restore(wright);
    }

    // A Wright who still has a remembered body spot on login is carried back to it.
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer wright) || SIGHTS.containsKey(wright.m_20148_())) {
            return;
        }
        CompoundTag kept = wright.getPersistentData().m_128469_(KEPT);
        // Type 8 is the NBT string tag. With no dimension stored there is nothing to carry back.
        if (!kept.m_128425_("dim", 8)) {
            return;
        }
        ServerLevel home = wright.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(kept.m_128461_("dim"))));
        // If the stored dimension no longer resolves, the Wright is not moved but is still
        // restored.
        if (home != null) {
            Passage.carry(wright, home, new Vec3(kept.m_128459_("x"), kept.m_128459_("y"), kept.m_128459_("z")),
                    kept.m_128457_("yaw"));
        }
        restore(wright);
    }

    // Server stopping: put every Wright back at their body and remove the hitboxes.
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Restores each Wright before the map is cleared, so the remembered spots are gone before
        // shutdown.
        for (Sight sight : new ArrayList<>(SIGHTS.values())) {
            ServerLevel level = server.m_129880_(sight.dimension);
            Player wright = level == null ? null : level.m_46003_(sight.wright);
            if (wright != null) {
                wright.m_7678_(sight.body.f_82479_, sight.body.f_82480_, sight.body.f_82481_, sight.yaw, sight.pitch);
                restore(wright);
            }
            Entity stand = level == null || sight.stand == null ? null : level.m_8791_(sight.stand);
            if (stand != null) {
                stand.m_146870_();
            }
        }
        SIGHTS.clear();
    }

    // Body hitboxes loaded back from disk are stale unless a sight still holds them; keep those out of the world.
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Sights exist only in memory, so a tagged hitbox loaded from disk that no sight holds
        // belongs to none of them.
        if (event.loadedFromDisk() && event.getEntity() instanceof Interaction stand
                && stand.m_19880_().contains(BODY_TAG)
                && SIGHTS.values().stream().noneMatch(s -> stand.m_20148_().equals(s.stand))) {
            event.setCanceled(true);
        }
    }
}
