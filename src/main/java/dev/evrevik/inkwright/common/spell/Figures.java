package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;
import dev.evrevik.inkwright.common.registry.MarkEntities;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side effects of the figure spells: Watermark's marks, Ligature's ties,
 * the Dry Point's held cuts, the Closing Hand, Stone Shot, Standing Cold, and the
 * Falling Pillar's strike and the levelling of the ground after it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Figures {

    private Figures() {
    }

    /** Does nothing; calling it loads the class. */
    public static void install() {
    }

    private static final int WATERMARK_TICKS = 1800;
    private static final float WATERMARK_BITE = 1.3f;
    private static final int LIGATURE_TICKS = 400;
    private static final float LIGATURE_SHARE = 0.6f;
    private static final int DRY_POINT_TICKS = 100;
    /** How long the slash shown when a held cut opens stays up. */
    private static final int DRY_POINT_OPEN = 30;
    private static final int CLOSING_GESTURE = 26;
    private static final float DRY_POINT_YIELD = 2.2f;
    private static final int PILLAR_WIND_UP = 70;
    /** The crown hangs above the caster. */
    private static final float PILLAR_CROWN_SCALE = 34f;
    /** The foot sits at the caster's feet. */
    private static final float PILLAR_FOOT_SCALE = 7f;
    private static final double PILLAR_CROWN_HEIGHT = 16.0;
    private static final float PILLAR_SPIN = 5.5f;
    private static final int PILLAR_COLOUR = 0xFFF6E6B4;
    // Blocks cleared per tick, across all levelling jobs.
    private static final int LEVEL_PER_TICK = 700;
    private static final int LEVEL_DEPTH = 6;
    /** Damage at the core; it falls off toward the edge of the blast. */
    private static final float PILLAR_DAMAGE = 44f;
    private static final double PILLAR_RADIUS = 50.0;
    /** Full damage inside this, and the ground here is levelled to one floor. */
    private static final double CORE_RADIUS = 14.0;
    /** The ring's radius at impact. */
    private static final double BEAM_START_RADIUS = 0.9;
    private static final int BEAM_TICKS = 110;
    private static final int BEAM_INTERVAL = 2;

    private static final int CRATER_SMOKES = 6;
    private static final int CRATER_DUST = 0xFF6A6058;
    private static final float PILLAR_HEIGHT = 52f;
    private static final double PILLAR_SHAFT_RADIUS = 5.0;
    /** Health fraction at or below which the Closing Hand finishes its target. */
    private static final float CLOSING_THRESHOLD = 0.30f;
    private static final float CLOSING_BLOW = 12f;
    private static final double STONE_SHOVE = 1.9;

    private static final double STONE_DUST = 1.2;
    private static final int STONE_DUST_TICKS = 30;
    /** Only the first few struck kick up dust. */
    private static final int STONE_DUSTED = 4;
    private static final double STONE_DUST_BACK = 0.4;

    private static final double COLD_RADIUS = 6.0;
    private static final int COLD_TICKS = 140;
    private static final float COLD_BITE = 3.0f;
    private static final int COLD_COLOUR = 0xFFE8ECF2;
    private static final double COLD_RING_LIFT = 0.35;

    /** Watermark's mark on a creature: who set it, and until when. */
    private record Mark(UUID marker, long until) {
    }

    private static final Map<UUID, Mark> marks = new HashMap<>();

    /** One half of a Ligature: both halves mapped to the same tie. */
    private record Tie(UUID other, long until) {
    }

    private static final Map<UUID, Tie> ties = new HashMap<>();

    /** The Dry Point's cut, held until its moment opens it. */
    private record Waiting(UUID victim, UUID caster, float amount, long due) {
    }

    private static final List<Waiting> waiting = new ArrayList<>();
    private static boolean opening;

    /** A Falling Pillar waiting to land. */
    private record Pillar(
            ResourceKey<Level> dimension,
            Vec3 at, UUID caster, long due) {
    }

    private static final List<Pillar> pillars = new ArrayList<>();

    /** A landed pillar: when it landed and whom it has already struck. */
    private record Column(
            ResourceKey<Level> dimension,
            Vec3 at, UUID caster, long began, Set<UUID> struck) {
    }

    private static final List<Column> columns = new ArrayList<>();

    /** Blocks still to clear after a pillar's strike. */
    private record Levelling(
            ResourceKey<Level> dimension,
            List<BlockPos> queue, long started) {
    }

    private static final List<Levelling> levelling = new ArrayList<>();
    private static int levelledLastTick;
    private static long levelledTotal;

    public static int levelledLastTick() {
        return levelledLastTick;
    }

    public static long levelledTotal() {
        return levelledTotal;
    }

    public static int levellingQueued() {
        int queued = 0;
        for (Levelling job : levelling) queued += job.queue().size();
        return queued;
    }

    public static int levelPerTick() {
        return LEVEL_PER_TICK;
    }

    public static long pillarFootprint() {
        return 28940L;
    }

    public static void onTargets(ServerLevel level, Player author, Spell figure,
            List<Entity> among) {
        // Only casts by a server player act; any other author, or a missing figure, does nothing.
        if (figure == null || !(author instanceof ServerPlayer caster)) return;

        // Figures not named here have no effect on targets.
        if (figure == ModSpells.WATERMARK) watermark(level, caster, among);
        else if (figure == ModSpells.LIGATURE) ligature(level, caster, among);
        else if (figure == ModSpells.STONE_SHOT) stoneShot(level, caster, among);
        else if (figure == ModSpells.STANDING_COLD) standingCold(level, caster, among);
    }

    /** Stages a Falling Pillar at the placed point. */
    public static void onPlace(ServerLevel level, Player author, Spell spell, Vec3 ground) {
        if (spell != ModSpells.FALLING_PILLAR || !(author instanceof ServerPlayer caster)) return;

        // Staged rather than dropped: it lands once the wind-up has run.
        pillars.add(new Pillar(level.m_46472_(), ground, caster.m_20148_(),
                level.m_46467_() + PILLAR_WIND_UP));

        // Circles and shaft are spawned with the wind-up as their lifetime, so they run out as the
        // pillar lands.
        stagePillar(level, caster);
        column(level, ground, PILLAR_WIND_UP);
        level.m_5594_(null, BlockPos.m_274446_(ground),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 0.6f);
        caster.m_5661_(
                Component.m_237115_("message.inkwright.falling_pillar.set"), true);
    }

    /**
     * Two circles around the caster for the wind-up: a large crown overhead and a
     * small foot on the ground, both gone when the pillar lands.
     */
    private static void stagePillar(ServerLevel level, ServerPlayer caster) {
        MagicCircleEntity crown = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        crown.m_7678_(caster.m_20185_(), caster.m_20186_() + PILLAR_CROWN_HEIGHT, caster.m_20189_(),
                caster.m_146908_(), 0f);
        crown.setDiagram(ModSpells.FALLING_PILLAR.toDiagram(List.of()));
        crown.setSpellId(ModSpells.FALLING_PILLAR.id().toString());
        crown.setScale(PILLAR_CROWN_SCALE);
        crown.setSpin(PILLAR_SPIN);
        crown.setColorARGB(PILLAR_COLOUR);
        crown.setLifetime(PILLAR_WIND_UP);
        level.m_7967_(crown);

        MagicCircleEntity foot = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        foot.m_7678_(caster.m_20185_(), caster.m_20186_() + 0.05, caster.m_20189_(),
                caster.m_146908_(), 0f);
        foot.setDiagram(ModSpells.FALLING_PILLAR.toDiagram(List.of()));
        foot.setSpellId(ModSpells.FALLING_PILLAR.id().toString());
        foot.setScale(PILLAR_FOOT_SCALE);
        foot.setSpin(PILLAR_SPIN);
        foot.setColorARGB(PILLAR_COLOUR);
        foot.setLifetime(PILLAR_WIND_UP);
        level.m_7967_(foot);
    }

    private static void watermark(ServerLevel level, ServerPlayer caster, List<Entity> among) {
        long now = level.m_46467_();
        int marked = 0;
        for (Entity entity : among) {
            // The caster is never marked, nor anything not living.
            if (!(entity instanceof LivingEntity living) || living == caster) continue;
            // Marking again replaces the earlier mark, with a new marker and a new end time.
            marks.put(living.m_20148_(),
                    new Mark(caster.m_20148_(), now + WATERMARK_TICKS));
            Outline.reveal(level, ModSpells.WATERMARK, living, WATERMARK_TICKS);
            // A line to it, held for as long as it is marked.
            creatureMark(level, ModSpells.WATERMARK, caster.m_146892_(),
                    living, living.m_19879_(), WATERMARK_TICKS, "watermark");
            marked++;
        }
        // Nothing is heard or said when no target was marked.
        if (marked > 0) {
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.7f, 1.4f);
            caster.m_5661_(
                    Component.m_237110_("message.inkwright.watermark.set", marked), true);
        }
    }

    private static void ligature(ServerLevel level, ServerPlayer caster, List<Entity> among) {
        List<LivingEntity> living = new ArrayList<>();
        for (Entity entity : among) {
            if (entity instanceof LivingEntity alive && alive != caster) living.add(alive);
        }
        // Fewer than two living targets other than the caster cannot make a pair.
        if (living.size() < 2) {
            caster.m_5661_(
                    Component.m_237115_("message.inkwright.ligature.alone"), true);
            return;
        }

        // The nearest pair among the targets is tied.
        LivingEntity first = null;
        LivingEntity second = null;
        double shortest = Double.MAX_VALUE;
        for (int a = 0; a < living.size(); a++) {
            for (int b = a + 1; b < living.size(); b++) {
                double gap = living.get(a).m_20280_(living.get(b));
                // Strictly shorter, so on equal gaps the pair found first is kept.
                if (gap < shortest) {
                    shortest = gap;
                    first = living.get(a);
                    second = living.get(b);
                }
            }
        }

        long until = level.m_46467_() + LIGATURE_TICKS;
        // Each half is keyed to the other with the same end, so either side's hurt finds the tie.
        // Tying a creature again replaces its earlier tie.
        untie(first.m_20148_());
        untie(second.m_20148_());
        ties.put(first.m_20148_(), new Tie(second.m_20148_(), until));
        ties.put(second.m_20148_(), new Tie(first.m_20148_(), until));

        // A line between the two of them, held while they stay tied.
        creatureMark(level, ModSpells.LIGATURE, middleOf(second), first, first.m_19879_(),
                LIGATURE_TICKS, "ligature");
        creatureMark(level, ModSpells.LIGATURE, middleOf(first), second, second.m_19879_(),
                LIGATURE_TICKS, "ligature");
        level.m_5594_(null, first.m_20183_(), SoundEvents.f_12087_,
                SoundSource.PLAYERS, 0.8f, 0.8f);
        caster.m_5661_(
                Component.m_237110_("message.inkwright.ligature.tied",
                        first.m_5446_(), second.m_5446_()), true);
    }

    /** Removes a creature's tie, and its partner's half only if that still points back. */
    private static void untie(UUID id) {
        Tie old = ties.remove(id);
        if (old == null) return;
        Tie back = ties.get(old.other());
        if (back != null && back.other().equals(id)) ties.remove(old.other());
    }

    /** Shoves every target away along the caster's horizontal facing. */
    private static void stoneShot(ServerLevel level, ServerPlayer caster, List<Entity> among) {
        Vec3 look = caster.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking nearly straight up or down leaves the flattened look with no length to
        // normalise, so another direction from the caster is used instead.
        horizontal = horizontal.m_82556_() < 1.0e-6 ? Vec3.m_82498_(0f, caster.m_146908_())
                : horizontal.m_82541_();

        int touched = 0;
        for (Entity entity : among) {
            if (!(entity instanceof LivingEntity living) || living == caster) continue;
            // Each target is pushed 1.9 along the facing and 0.42 upward.
            living.m_5997_(horizontal.f_82479_ * STONE_SHOVE, 0.42, horizontal.f_82481_ * STONE_SHOVE);
            living.f_19864_ = true;

            // Dust lifts off the first few struck, just behind them.
            if (touched++ < STONE_DUSTED) {
                Sfx.smoke(level, living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0)
                                .m_82546_(horizontal.m_82490_(STONE_DUST_BACK)),
                        STONE_DUST, 0xFF8A8078, STONE_DUST_TICKS);
            }
        }
    }

    /** Slows, freezes and bites every target, and freezes still water around the caster. */
    private static void standingCold(ServerLevel level, ServerPlayer caster, List<Entity> among) {
        BlockPos centre = caster.m_20183_();
        int held = 0;
        for (Entity entity : among) {
            if (!(entity instanceof LivingEntity living) || living == caster) continue;

            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    COLD_TICKS, 4, false, false, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19599_,
                    COLD_TICKS, 2, false, false, true));
            Outline.onBody(level, ModSpells.STANDING_COLD, living,
                    Outline.Style.BANDS, Outline.dark(COLD_COLOUR), COLD_TICKS);
            // Never shortens a freeze that is already longer than 280 ticks.
            living.m_146917_(Math.max(living.m_146888_(), COLD_TICKS * 2));
            living.m_6469_(living.m_269291_().m_269109_(), COLD_BITE);
            creatureMark(level, ModSpells.STANDING_COLD,
                    caster.m_20182_().m_82520_(0, 0.1, 0), living, living.m_19879_(), COLD_TICKS, "standing_cold");
            held++;
        }

        // Still water within reach with air above it freezes over.
        int radius = (int) Math.ceil(COLD_RADIUS);
        for (BlockPos at : BlockPos.m_121940_(
                centre.m_7918_(-radius, -2, -radius), centre.m_7918_(radius, 1, radius))) {
            // The sphere test includes height, within a box only 2 below to 1 above the caster.
            if (at.m_123331_(centre) > COLD_RADIUS * COLD_RADIUS) continue;
            if (level.m_6425_(at).m_76152_() == Fluids.f_76193_
                    && level.m_6425_(at).m_76170_()
                    && level.m_8055_(at.m_7494_()).m_60795_()) {
                level.m_46597_(at, Blocks.f_50449_.m_49966_());
            }
        }

        Vec3 here = caster.m_20182_();
        Sfx.frost(level, here, COLD_RADIUS, COLD_COLOUR, Sfx.Voice.SPEAK);
        // A ring around the caster, lifted a little off the ground.
        Sfx.orbit(level, here.m_82520_(0, COLD_RING_LIFT, 0), Sfx.UP, Orbit.Look.TEETH,
                Casting.reachOf(ModSpells.STANDING_COLD.bearing()), COLD_COLOUR, COLD_TICKS);

        if (held > 0) {
            caster.m_5661_(
                    Component.m_237110_("message.inkwright.standing_cold.held", held), true);
        }
    }

    /**
     * A line held to a creature from a point: one end fixed, the other on the
     * middle of the body.
     */
    private static void creatureMark(ServerLevel level, Spell mark, Vec3 from,
            LivingEntity held, int id, int ticks, String tag) {
        Vec3 at = middleOf(held);
        // Two ends closer than 0.01 are pulled apart by lifting the fixed end half a block.
        if (at.m_82557_(from) < 1.0e-4) from = from.m_82520_(0, 0.5, 0);
        // Each mark its own key: one creature can carry several at once, and one
        // must not go out when another does.
        int key = Sfx.standingKey(held.m_20148_(), level.m_46467_(), tag);
        try (Sfx.As ignored = Sfx.as(mark, key, ticks)) {
            Sfx.arc(level, from, at, mark.verb().colour(), id);
        }
    }

    /** The middle of a creature, halfway up its bounding box. */
    private static Vec3 middleOf(LivingEntity target) {
        return target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
    }

    /**
     * Every figure that changes a blow, answered in one place: the Dry Point,
     * the Closing Hand, Watermark and Ligature.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Only the server side acts; client levels and any level that is not a ServerLevel are
        // ignored.
        if (victim.m_9236_().f_46443_ || !(victim.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();

        // The spell being cast right now decides which figure, if any, reshapes this blow.
        Spell cast = SubArts.casting();

        // While a held cut is opening, its own blow must not be held again.
        if (!opening && cast == ModSpells.DRY_POINT && SubArts.caster() != null
                && event.getSource().m_276093_(DamageTypes.f_268515_)
                && victim != SubArts.caster()) {
            // The held amount is scaled up now: a blow of 5 reopens for 5 × 2.2 = 11.
            waiting.add(new Waiting(victim.m_20148_(), SubArts.caster().m_20148_(),
                    event.getAmount() * DRY_POINT_YIELD, now + DRY_POINT_TICKS));
            event.setCanceled(true);
            creatureMark(level, ModSpells.DRY_POINT, SubArts.caster().m_146892_(),
                    victim, victim.m_19879_(), DRY_POINT_TICKS, "dry_point");
            SubArts.caster().m_5661_(
                    Component.m_237115_("message.inkwright.dry_point.cut"), true);
            return;
        }

        if (cast == ModSpells.CLOSING_HAND && SubArts.caster() != null
                && event.getSource().m_276093_(DamageTypes.f_268515_)
                && victim != SubArts.caster()) {
            // Health as a fraction of maximum: 6 of 20 is 0.30, which is at the threshold and so
            // finishes.
            boolean finished = victim.m_21223_() / victim.m_21233_() <= CLOSING_THRESHOLD;
            if (finished) {
                // Low enough: the blow finishes it.
                event.setAmount(victim.m_21233_() * 4.0f);
                SubArts.caster().m_5661_(
                        Component.m_237115_("message.inkwright.closing_hand.finish"), true);
            } else {
                // Otherwise the blow lands for a fixed amount.
                event.setAmount(CLOSING_BLOW);
            }
            // The sign of the id passed on differs for a finishing blow, so the drawn line can
            // tell the two apart.
            creatureMark(level, ModSpells.CLOSING_HAND, SubArts.caster().m_146892_(),
                    victim, finished ? -victim.m_19879_() : victim.m_19879_(), CLOSING_GESTURE, "closing_hand");
        }

        // Watermark: the marker's own blows bite harder.
        Mark marked = marks.get(victim.m_20148_());
        if (marked != null) {
            // Marks expire only here, when their holder is next hurt. The tick equal to until
            // still counts as marked.
            if (now > marked.until()) {
                marks.remove(victim.m_20148_());
            } else if (event.getSource().m_276093_(DamageTypes.f_268515_)
                    && SubArts.caster() != null
                    && SubArts.caster().m_20148_().equals(marked.marker())) {
                event.setAmount(event.getAmount() * WATERMARK_BITE);
            }
        }

        // A Ligature carries a share of whatever its other half takes.
        Tie tie = ties.get(victim.m_20148_());
        if (tie != null) {
            // An expired tie is removed under both keys where the other half still points back,
            // so neither half outlives the other.
            if (now > tie.until()) {
                untie(victim.m_20148_());
            } else {
                Entity other = level.m_8791_(tie.other());
                // A partner that is missing from this level or no longer alive takes no share, and
                // the tie is kept.
                if (other instanceof LivingEntity partner && partner.m_6084_()) {
                    // Removed first or it carries its own damage back and forth
                    // until both are dead.
                    ties.remove(victim.m_20148_());
                    ties.remove(tie.other());
                    // The partner takes 0.6 of the amount as it stands after the figures above, so
                    // 10 sends 6 across.
                    partner.m_6469_(partner.m_269291_().m_269425_(),
                            event.getAmount() * LIGATURE_SHARE);
                    // Put back under both keys, each half pointing at the other and keeping the
                    // same end time.
                    ties.put(victim.m_20148_(), tie);
                    ties.put(tie.other(), new Tie(victim.m_20148_(), tie.until()));
                }
            }
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        landPillars(event);
        widen(event);
        settleGround(event);

        // Pillars, rings and levelling run every tick above; only the held cuts are skipped when
        // none wait.
        if (waiting.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();

        Iterator<Waiting> iterator = waiting.iterator();
        while (iterator.hasNext()) {
            Waiting held = iterator.next();
            // A cut stays queued until its due tick; on or after that tick it opens.
            if (now < held.due()) continue;

            // It resolves in whichever dimension it struck in, which this set does
            // not know, so every level is asked for it.
            for (ServerLevel level : event.getServer().m_129785_()) {
                Entity entity = level.m_8791_(held.victim());
                if (!(entity instanceof LivingEntity living) || !living.m_6084_()) continue;

                // Raised only around the reopening blow, so the hurt handler lets it through
                // instead of holding it again. Cleared in finally so a throwing blow cannot leave
                // later cuts unheld.
                opening = true;
                try {
                    living.f_19802_ = 0;
                    living.m_6469_(living.m_269291_().m_269425_(), held.amount());
                    // The slash is drawn where the body is now.
                    Vec3 at = living.m_20182_().m_82520_(0, living.m_20206_() * 0.55, 0);
                    Vec3 facing = Vec3.m_82498_(0f, living.m_146908_());
                    int opened = Sfx.standingKey(living.m_20148_(), now, "dry_point_open");
                    try (Sfx.As ignored = Sfx.as(ModSpells.DRY_POINT, opened, DRY_POINT_OPEN)) {
                        Sfx.slash(level, at, facing, 35f,
                                Math.max(0.9, living.m_20206_() * 0.8), ModSpells.DRY_POINT.verb().colour());
                    }
                    level.m_5594_(null, living.m_20183_(),
                            SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7f, 0.7f);
                } finally {
                    opening = false;
                }
                // The first level that has the victim alive takes the cut; no other level is
                // tried.
                break;
            }
            // Removed even when no level had the victim alive, so a cut on a dead or vanished
            // creature is dropped rather than retried.
            iterator.remove();
        }
    }

    /**
     * Lands every pillar whose time has come: it becomes a column whose ring
     * then widens.
     */
    private static void landPillars(TickEvent.ServerTickEvent event) {
        if (pillars.isEmpty()) return;
        Iterator<Pillar> iterator = pillars.iterator();
        while (iterator.hasNext()) {
            Pillar pillar = iterator.next();
            // A pillar whose dimension is no longer loaded is dropped.
            ServerLevel level = event.getServer().m_129880_(pillar.dimension());
            if (level == null) {
                iterator.remove();
                continue;
            }
            if (level.m_46467_() < pillar.due()) continue;

            // The column starts its clock at the landing tick with an empty struck set.
            columns.add(new Column(pillar.dimension(), pillar.at(), pillar.caster(),
                    level.m_46467_(), new HashSet<>()));

            // Only the impact.
            level.m_5594_(null, BlockPos.m_274446_(pillar.at()),
                    SoundEvents.f_12090_, SoundSource.WEATHER, 3.0f, 0.7f);

            iterator.remove();
        }
    }

    /**
     * Widens each column's ring: strikes what it reaches, once each, and strips
     * the ground it passes over. Once the ring has run its course the crater is
     * dressed and the column ends.
     */
    private static void widen(TickEvent.ServerTickEvent event) {
        if (columns.isEmpty()) return;

        Iterator<Column> iterator = columns.iterator();
        while (iterator.hasNext()) {
            Column column = iterator.next();
            ServerLevel body = event.getServer().m_129880_(column.dimension());
            if (body == null) {
                iterator.remove();
                continue;
            }

            long elapsed = body.m_46467_() - column.began();
            // Guards a column whose level clock reads earlier than when it began; it waits.
            if (elapsed < 0) continue;

            // Ticks 0 through 110 widen the ring; from tick 111 the crater is dressed once and the
            // column removed.
            if (elapsed > BEAM_TICKS) {
                // Scorch, smoke over the centre, and dust around the crater.
                Sfx.decal(body, column.at(), Sfx.UP, CORE_RADIUS * 1.4,
                        Ground.EMBER, PILLAR_COLOUR, 1200, Sfx.Voice.SPEAK);
                Sfx.smoke(body, column.at().m_82520_(0, 3.0, 0),
                        CORE_RADIUS * 0.9, PILLAR_COLOUR, 120);
                for (int i = 0; i < CRATER_SMOKES; i++) {
                    // Six smokes spaced evenly around the crater, turned by 0.4 radians.
                    double around = 2 * Math.PI * i / CRATER_SMOKES + 0.4;
                    // Distance from the centre cycles through fractions of the core: i = 1 gives 7
                    // % 5 = 2, so 14 × (0.55 + 0.25) = 11.2.
                    double edge = CORE_RADIUS * (0.55 + 0.5 * ((i * 7 % 5) / 4.0));
                    Sfx.smoke(body, column.at().m_82520_(Math.cos(around) * edge, 0.6,
                                    Math.sin(around) * edge),
                            0.36 * 7, CRATER_DUST, 120 + i * 9);
                }
                iterator.remove();
                continue;
            }

            double radius = radiusAt(elapsed);
            // The first tick alone adds the landing shockwave, fracture and thump.
            if (elapsed == 0) {
                Sfx.shockwave(body, column.at(), 5.4, PILLAR_COLOUR);
                Sfx.fracture(body, column.at(), 3.6, PILLAR_COLOUR);
                Kickback.thump(body, column.at(), 1f, 90.0);
            }
            // The ring only acts on even ticks, every BEAM_INTERVAL.
            if (elapsed % BEAM_INTERVAL == 0) {
                // Every fourth step a further shockwave and rumble.
                if (elapsed > 0 && elapsed % (BEAM_INTERVAL * 4) == 0) {
                    Sfx.shockwave(body, column.at(), radius * 1.15, PILLAR_COLOUR);
                    Kickback.rumble(body, column.at(), 0.55f, radius + 30.0);
                }
                Entity caster = body.m_8791_(column.caster());
                // The box reaches CORE_RADIUS up and down, but the real test is the flat circle
                // below; height only bounds the search.
                AABB box = new AABB(column.at(), column.at()).m_82377_(radius, CORE_RADIUS,
                        radius);
                for (LivingEntity entity : body.m_45976_(LivingEntity.class, box)) {
                    if (entity == caster) continue;
                    // Full damage within the core, falling off toward the edge.
                    double off = entity.m_20185_() - column.at().f_82479_;
                    double offZ = entity.m_20189_() - column.at().f_82481_;
                    double out = off * off + offZ * offZ;
                    // Outside the ring's current circle, measured flat; height is not part of the
                    // distance.
                    if (out > radius * radius) continue;
                    // Set.add is false for anyone already struck, so each creature is hit once per
                    // column however long it stays in the ring.
                    if (!column.struck().add(entity.m_20148_())) continue;
                    // Full 44 inside the core, then falling linearly: at 32 from the centre (32 −
                    // 14) / 36 = 0.5, so 1 − 0.335 = 0.665, about 29.3. At 50 it reaches 0.33,
                    // which is also the floor.
                    float reach = out <= CORE_RADIUS * CORE_RADIUS ? 1f
                            : 1f - 0.67f * (float) ((Math.sqrt(out) - CORE_RADIUS)
                            / (PILLAR_RADIUS - CORE_RADIUS));
                    entity.m_6469_(entity.m_269291_().m_269425_(), PILLAR_DAMAGE * Math.max(0.33f, reach));
                }

                // Only the band between the last step's radius and this one is stripped; the first
                // step takes the whole starting disc.
                strip(body, column.at(), elapsed == 0 ? 0 : radiusAt(elapsed - BEAM_INTERVAL), radius);
            }
        }
    }

    /** The ring's radius at a given age, eased out: fast at first, slowing. */
    private static double radiusAt(long elapsed) {
        // Examples: tick 0 gives 0.9, tick 55 (t = 0.5) gives 0.9 + 49.1 × (1 − 0.5^2.2) ≈ 39.3,
        // and tick 110 gives the full 50.
        float t = elapsed / (float) BEAM_TICKS;
        double eased = 1 - Math.pow(1 - t, 2.2);
        return BEAM_START_RADIUS + (PILLAR_RADIUS - BEAM_START_RADIUS) * eased;
    }

    /** Spawns the pillar's shaft, which gathers over the wind-up and then stands for the blast. */
    private static void column(ServerLevel level, Vec3 at, int gather) {
        FallingPillarEntity entity = new FallingPillarEntity(MarkEntities.FALLING_PILLAR.get(), level);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        entity.setPillarHeight(PILLAR_HEIGHT);
        entity.setRadius((float) PILLAR_SHAFT_RADIUS);
        entity.setBlastRadius((float) PILLAR_RADIUS);
        entity.setColorARGB(PILLAR_COLOUR);
        entity.setGather(gather);
        // Lives through the wind-up and then the whole widening of the ring, 70 + 110 = 180 ticks.
        entity.setLifetime(gather + BEAM_TICKS);
        level.m_7967_(entity);
        Sfx.vfx(level, "fig_falling_pillar_column", at, new Vec3(0, 1, 0), 1f);
    }

    /**
     * Strips the ground in the band the ring has just passed over.
     *
     * <p>Blocks above the floor are queued for clearing; turf at the floor is
     * replaced. Within the core the floor is one datum, the lowest surface there
     * but no more than {@link #LEVEL_DEPTH} below the centre; further out each
     * column keeps its own surface. Bedrock and blocks with block entities are
     * left alone.
     */
    private static void strip(ServerLevel level, Vec3 at, double taken, double reach) {
        BlockPos centre = BlockPos.m_274446_(at);
        int radius = (int) Math.ceil(reach);
        double reachSq = reach * reach;
        double takenSq = taken * taken;
        // Nothing to do when the ring has not grown past the band already taken.
        if (takenSq >= reachSq) return;

        // The core's datum: the lowest surface under it.
        int coreRadius = (int) Math.ceil(CORE_RADIUS);
        double coreSq = CORE_RADIUS * CORE_RADIUS;
        // Starting at the centre's height means the datum is never above the centre; the min below
        // only lowers it.
        int datum = centre.m_123342_();
        for (int rx = -coreRadius; rx <= coreRadius; rx++) {
            for (int rz = -coreRadius; rz <= coreRadius; rz++) {
                // Only columns within the core's circle set the datum.
                if (rx * rx + (double) rz * rz > coreSq) continue;
                // Surface height minus one, so the topmost non-air block, not the air above it.
                int here = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                        centre.m_123341_() + rx, centre.m_123343_() + rz) - 1;
                datum = Math.min(datum, here);
            }
        }
        // A cave or pit under the core must not sink the whole basin with it.
        datum = Math.max(datum, centre.m_123342_() - LEVEL_DEPTH);

        List<BlockPos> queue = new ArrayList<>();
        for (int rx = -radius; rx <= radius; rx++) {
            for (int rz = -radius; rz <= radius; rz++) {
                double dist = rx * rx + (double) rz * rz;
                if (dist > reachSq) continue;
                // Ground already stripped by an earlier step is skipped.
                if (taken > 0 && dist <= takenSq) continue;

                boolean mouth = dist <= coreSq;
                BlockPos column = centre.m_7918_(rx, 0, rz);
                // Columns in chunks that are not loaded are skipped entirely, not queued for
                // later.
                if (!level.m_7232_(SectionPos.m_123171_(column.m_123341_()),
                        SectionPos.m_123171_(column.m_123343_()))) continue;

                int surface = mouth ? datum
                        : level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                        column.m_123341_(), column.m_123343_()) - 1;

                // The core is scanned from below the centre so it can be cut down
                // to the datum.
                int floor = mouth ? -LEVEL_DEPTH : 0;

                // Nothing more than 40 above the centre is touched.
                for (int y = floor; y <= 40; y++) {
                    BlockPos at2 = centre.m_7918_(rx, y, rz);
                    BlockState state = level.m_8055_(at2);
                    // Air, bedrock and blocks with block entities are never queued or replaced.
                    if (state.m_60795_() || state.m_60734_() == Blocks.f_50752_
                            || state.m_155947_()) continue;
                    if (at2.m_123342_() > surface) {
                        queue.add(at2);
                    } else if (at2.m_123342_() == surface
                            && (state.m_60713_(Blocks.f_50440_)
                                || state.m_60713_(Blocks.f_50195_)
                                || state.m_60713_(Blocks.f_50599_))) {
                        // Turf at the floor is stripped bare.
                        level.m_7731_(at2, Blocks.f_50493_.m_49966_(), 2);
                    }
                }
            }
        }
        // Cleared from the top down.
        queue.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_()));
        if (!queue.isEmpty()) {
            // Each strip step becomes its own job; jobs are worked in the order they were added.
            levelling.add(new Levelling(level.m_46472_(), queue, level.m_46467_()));
        }
    }

    /**
     * Cancels the waiting pillar nearest a point, within reach, and removes its
     * staging circles and shaft.
     *
     * @return whether there was one to be unpicked
     */
    public static boolean unpick(ServerLevel level, Vec3 at, double reach) {
        // Starts at the reach squared, so only pillars within reach are found; the <= lets one
        // exactly at reach count, and the nearest wins.
        double closest = reach * reach;
        Pillar found = null;
        for (Pillar pillar : pillars) {
            if (!pillar.dimension().equals(level.m_46472_())) continue;
            double away = pillar.at().m_82557_(at);
            if (away <= closest) {
                closest = away;
                found = pillar;
            }
        }
        if (found == null) return false;
        pillars.remove(found);

        // Every circle and shaft within 20 blocks of the placed point on each axis is discarded.
        AABB box = new AABB(found.at(), found.at()).m_82400_(20.0);
        for (MagicCircleEntity circle
                : level.m_45976_(MagicCircleEntity.class, box)) {
            circle.m_146870_();
        }
        for (FallingPillarEntity mark
                : level.m_45976_(FallingPillarEntity.class, box)) {
            mark.m_146870_();
        }
        return true;
    }

    /** Clears queued blocks, a bounded number per tick across all jobs. */
    private static void settleGround(TickEvent.ServerTickEvent event) {
        // Reset every tick, so a quiet tick reports zero.
        levelledLastTick = 0;
        if (levelling.isEmpty()) return;

        int done = 0;
        Iterator<Levelling> iterator = levelling.iterator();
        while (iterator.hasNext()
                && done < LEVEL_PER_TICK) {
            Levelling job = iterator.next();
            ServerLevel level = event.getServer().m_129880_(job.dimension());
            if (level == null) {
                iterator.remove();
                continue;
            }
            Iterator<BlockPos> blocks = job.queue().iterator();
            // The budget is shared: a job cut short keeps its remaining blocks, and later jobs
            // wait for the next tick.
            while (blocks.hasNext() && done < LEVEL_PER_TICK) {
                BlockPos at = blocks.next();
                blocks.remove();
                // Counted before the check below, so skipped blocks spend the budget too.
                done++;

                BlockState state = level.m_8055_(at);
                // Checked again here because the world may have changed since the block was
                // queued.
                if (state.m_60795_() || state.m_60734_() == Blocks.f_50752_
                        || state.m_155947_()) continue;
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
            }
            if (job.queue().isEmpty()) iterator.remove();
        }
        levelledLastTick = done;
        levelledTotal += done;
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // All state is static and outlives a server; cleared so marks, ties and jobs from one
        // server never carry into the next.
        marks.clear();
        ties.clear();
        waiting.clear();
        pillars.clear();
        columns.clear();
        levelling.clear();
    }
}
