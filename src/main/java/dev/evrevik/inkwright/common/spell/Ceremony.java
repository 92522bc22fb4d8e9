package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.MakingWhole;
import dev.evrevik.inkwright.common.item.TallowInkItem;
import dev.evrevik.inkwright.common.item.TetherRingItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.book.OtherHands;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.GroundReach;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.Consecration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The ceremony of composition. A Diagram whose cost is at least {@link #THRESHOLD} is not cast at
 * once: it becomes a {@link MagicCircleEntity} that grows over time while the cost is paid out in
 * slices, and the spell lands only when the circle completes. If the caster is struck, strays beyond
 * the tether or runs out of weft or ink, the ceremony is interrupted.
 *
 * <p>{@link #progressOf} reports how far the caster's ceremony has come.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Ceremony {

    /** Cost at which the ceremony kicks in. */
    public static final float THRESHOLD = 60.0F;

    /** Casting length: ticks per weft of cost, clamped to MIN_TICKS..MAX_TICKS. */
    private static final float TICKS_PER_WEFT = 3.0F;
    private static final int MIN_TICKS = 160;
    private static final int MAX_TICKS = 600;
    /** Tether radius around the casting spot, in blocks. */
    private static final double TETHER = 5.0;
    /** One ink unit per this many ticks while the circle draws. */
    private static final int INK_INTERVAL_TICKS = 80;
    /** The circle starts at this scale and grows to its full scale across the casting. */
    private static final float STARTING_SCALE = 1.0F;
    /** Grace granted by tallow held in the off-hand. */
    private static final int TALLOW_GRACE = 100;
    /** Grace a single hit costs. */
    private static final int TALLOW_BLOW = 40;
    /** At most this many ceremonies run at once. */
    private static final int MAX_ACTIVE = 64;
    private static final int SYNC_INTERVAL_TICKS = 10;

    /** Radius around the circle that Held Sky shelters. */
    private static final double HELD_SKY_RADIUS = 16.0;
    /** How long Held Sky's protection lasts. */
    public static final int HELD_SKY_DURATION = 3600;
    /** Waking restores its own chunk and the ring of chunks about it. */
    private static final int WAKING_CHUNK_REACH = 1;
    /** Radius around the circle that Open Country reveals. */
    private static final double OPEN_COUNTRY_RADIUS = 48.0;
    /** How long those revealed stay revealed. */
    private static final int OPEN_COUNTRY_DURATION = 2400;

    /** The in-flight ceremonies, ticked on the server. */
    private static final List<Performance> ACTIVE = new ArrayList<>();

    private static final int TALLOW_FLAME = 0xFFFFB040;
    private static final int TALLOW_SCORCH = 0xFF3A2A1A;
    /** Incense is refreshed every this many ticks. */
    private static final int INCENSE_EVERY = 40;

    private Ceremony() {}

    /** How many ticks a Diagram of this cost takes to cast. */
    public static int lengthOf(float finalCost) {
        // Costs of 60 take 180 ticks. Costs under about 53.3 are raised to 160, and costs of 200
        // or more are capped at 600.
        return Mth.m_14045_(Math.round(finalCost * TICKS_PER_WEFT), MIN_TICKS, MAX_TICKS);
    }

    /** True when a Diagram is expensive enough to need a ceremony. */
    public static boolean isCeremonial(Diagram draft) {
        // The test uses a proficiency of 1, so the threshold is judged on the unscaled cost.
        return CostFormula.finalCost(draft, 1.0F) >= THRESHOLD;
    }

    /** The progress (0..1) of the caster's ceremony in flight, or {@code -1} if none. */
    public static float progressOf(Player caster) {
        for (Performance p : ACTIVE) {
            if (!p.done && p.caster.equals(caster.m_20148_())) {
                return p.totalTicks <= 0 ? 1.0F : Math.min(1.0F, (float) p.progress / p.totalTicks);
            }
        }
        return -1.0F;
    }

    /** True when a ceremony is already in flight for this caster. */
    public static boolean isPerforming(Player caster) {
        for (Performance p : ACTIVE) {
            if (!p.done && p.caster.equals(caster.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /** Raises the circle for a spell, with the length its cost gives. */
    static boolean begin(ServerLevel level, Player caster, @Nullable Spell spell, Diagram diagram,
                         Vec3 at, ItemStack seal, float proficiency, float finalCost,
                         ItemStack ink, int argb) {
        return start(level, caster, spell, null, diagram, at, seal, proficiency, finalCost,
                lengthOf(finalCost), ink, argb);
    }

    /** Raises the circle for a consecration; it lasts at least MIN_TICKS. */
    public static boolean beginConsecration(ServerLevel level, Player wright, Consecration target, Diagram sign,
                                            Vec3 at, ItemStack seal, float proficiency, float finalCost,
                                            int totalTicks, ItemStack ink, int argb) {
        // Consecrations have a floor but no upper cap on length.
        return start(level, wright, null, target, sign, at, seal, proficiency, finalCost,
                Math.max(MIN_TICKS, totalTicks), ink, argb);
    }

    /** Runs a spell as a ceremony at the caster's feet, without seal or ink. */
    public static boolean performForProbe(ServerLevel level, Player caster, Spell spell, int ticks) {
        Diagram diagram = spell.toDiagram(List.of());
        // A probe needs no seal or ink, uses proficiency 1, lasts at least 40 ticks and takes its
        // colour from the verb.
        return start(level, caster, spell, null, diagram, caster.m_20182_(), ItemStack.f_41583_, 1.0F,
                CostFormula.finalCost(diagram, 1.0F), Math.max(40, ticks), ItemStack.f_41583_,
                diagram.verb().colour());
    }

    private static boolean start(ServerLevel level, Player caster, @Nullable Spell spell,
                                 @Nullable Consecration consecration, Diagram diagram, Vec3 at,
                                 ItemStack seal, float proficiency, float finalCost, int totalTicks,
                                 ItemStack ink, int argb) {
        // Nothing is consumed when a start is refused: one ceremony per caster, and at most
        // MAX_ACTIVE in total.
        if (isPerforming(caster) || ACTIVE.size() >= MAX_ACTIVE) return false;
        int grace = 0;
        if (!ink.m_41619_()) {}
        // Tallow carried in the off-hand buys some grace against disturbances.
        if (TallowInkItem.isTallow(caster.m_21206_())) grace = TALLOW_GRACE;
        // One ink unit is paid up front. Later units are taken in advance.
        if (!ink.m_41619_()) ink.m_41774_(1);
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        circle.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, caster.m_146908_(), caster.m_146909_());
        circle.setDiagram(diagram);
        if (spell != null) circle.setSpellId(spell.id().toString());
        circle.setColorARGB(argb);
        circle.setScale(STARTING_SCALE);
        // The circle lives 60 ticks past the casting length.
        circle.setLifetime(totalTicks + 60);
        circle.setGathers(true);
        CircleState.lay(circle, diagram, spell);
        CircleState.begin(circle);
        level.m_7967_(circle);
        // A tether ring near the spot becomes the tether's anchor and widens it.
        Vec3 ring = TetherRingItem.claim(level, at);
        // A claimed ring moves the tether anchor to the ring and widens the radius from TETHER to
        // 12 blocks.
        if (ring != null && caster instanceof ServerPlayer sp) sp.m_5661_(
                Component.m_237110_("message.inkwright.tether_ring.pegged", Math.round(12.0)), false);
        // Only the circle's UUID is kept and looked up each tick. If the circle vanishes, the
        // ceremony still runs without scaling.
        Performance p = new Performance(level.m_46472_(), caster.m_20148_(), spell, consecration, diagram, at,
                ring == null ? at : ring, ring == null ? TETHER : 12.0, circle.m_20148_(),
                totalTicks, finalCost,
                CostFormula.circleScale(finalCost) * Mastery.circleFactorOf(caster, spell), argb,
                seal, proficiency);
        p.grace = grace;
        ACTIVE.add(p);
        // Ultimates only hear of spells. UltimateReach is told of every ceremony, even when spell
        // is null.
        if (spell != null && consecration == null) Ultimates.begun(level, caster, spell, at);
        UltimateReach.begun(level, caster, spell, at, argb);
        return true;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // This loops over a copy, so ceremonies added or removed while others advance cannot
        // disturb it. Anything added now first advances on the next tick.
        for (Performance working : List.copyOf(ACTIVE)) {
            if (!working.done) advance(server, working);
        }
        // A second chair can set done back to false during interrupt. Only ceremonies still done
        // at this point are dropped.
        ACTIVE.removeIf(w -> w.done);
        return;
    }

    private static void advance(MinecraftServer server, Performance w) {
        ServerLevel level = server.m_129880_(w.level);
        // If the dimension is gone, the circle cannot be reached, so the ceremony is only marked
        // done.
        if (level == null) { w.done = true; return; }
        // The ceremony ends quietly once the chunk of its site is no longer loaded.
        BlockPos site = BlockPos.m_274446_(w.at);
        // No message, strain or second chair applies here, and the circle is left as it is.
        if (!level.m_7232_(SectionPos.m_123171_(site.m_123341_()),
                SectionPos.m_123171_(site.m_123343_()))) {
            w.done = true;
            return;
        }
        Player caster = level.m_46003_(w.caster);
        // A caster who is gone or dead loses the circle, with no strain and no handover.
        if (caster == null || !caster.m_6084_()) { w.done = true; discardCircle(level, w); return; }

        // A caster beyond the tether disturbs the ceremony, unless grace holds it.
        if (caster.m_20238_(w.let) > w.letSq) {
            // Each tick outside the tether costs 1 grace, so 100 grace holds 100 such ticks. A
            // blow costs 40: the first two hits are absorbed (60, then 20 left) and the third
            // burns the tallow.
            if (spendGrace(level, caster, w, 1)) return;
            w.done = true;
            interrupt(level, caster, w, "message.inkwright.ceremony.tether");
            return;
        }
        // Back inside the reach: the faltering ends.
        if (w.faltering && w.grace > 0) {
            w.faltering = false;
            if (caster instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237115_("message.inkwright.tallow.held"), true);
        }

        // The cost is spread evenly over the casting. A cost of 90 gives 270 ticks at about 0.33
        // weft per tick. Every start path gives totalTicks of at least 40, so this never divides
        // by zero.
        float perTick = w.costTotal / w.totalTicks;
        Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) { w.done = true; interrupt(level, caster, w, "message.inkwright.ceremony.starved"); return; }
        if (!weft.isInfinite()) {
            // The caster's own weft pays first. Any shortfall may be underwritten from the chunk,
            // but only within the ground allowance for the whole cost. The caster's weft is spent
            // only after the ground draw succeeds, so a tick that starves takes nothing from the
            // caster.
            float drawn = Math.min(perTick, weft.current());
            float ground = PhilosophersStoneItem.underwriteSlice(caster, perTick - drawn);
            if (ground > 0.0001F) {
                if (w.fromGround + ground > GroundReach.allowance(caster, w.costTotal)
                        || !ChunkWeftCapability.tryDraw(level, site, ground)) {
                    w.done = true;
                    interrupt(level, caster, w, "message.inkwright.ceremony.starved");
                    return;
                }
                w.fromGround += ground;
            }
            weft.spend(drawn);
        }
        // The full slice is counted as paid even for infinite weft. Paid sets the strain share if
        // the ceremony breaks.
        w.paid += perTick;

        // One ink unit every INK_INTERVAL_TICKS; without ink the ceremony breaks.
        if (w.progress > 0 && w.progress % INK_INTERVAL_TICKS == 0) {
            int slot = CastAttempt.findInk(caster);
            if (slot < 0) {
                w.done = true;
                interrupt(level, caster, w, "message.inkwright.ceremony.no_ink");
                return;
            }
            ItemStack inkStack = caster.m_150109_().m_8020_(slot);
            inkStack.m_41774_(1);
        }

        w.progress++;
        // Taken after the increment, this reaches exactly 1 on the final tick.
        float fraction = (float) w.progress / w.totalTicks;

        // Grow the circle toward its full size as it charges.
        MagicCircleEntity circle = findCircle(level, w);
        if (circle != null) {
            circle.setScale(Mth.m_14179_(fraction, STARTING_SCALE, w.fullScale));
            CircleState.charging(circle, fraction);
            // Incense is first sent on progress 1 and then every INCENSE_EVERY ticks (41, 81, …).
            if (w.progress % INCENSE_EVERY == 1) emitIncense(level, circle, w);
        }
        if (w.progress % SYNC_INTERVAL_TICKS == 0 && caster instanceof ServerPlayer sp) {
            InkwrightNetwork.syncTo(sp, weft);
        }

        // Done is set before complete runs, and only after the last slice was paid.
        if (w.progress >= w.totalTicks) { w.done = true; complete(level, caster, w, circle); }
        return;
    }

    /** Any damage to the caster breaks the ceremony, unless grace holds it. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        // Damage of zero or less never disturbs a ceremony.
        if (event.getAmount() <= 0) return;
        // A caster has at most one live ceremony, so the first match settles it.
        for (Performance w : ACTIVE) {
            if (!w.done && w.caster.equals(caster.m_20148_())) {
                if (spendGrace(caster.m_284548_(), caster, w, TALLOW_BLOW)) return;
                w.done = true;
                interrupt(caster.m_284548_(), caster, w, "message.inkwright.ceremony.struck");
                return;
            }
        }
    }

    /** Spends {@code cost} grace; when it runs out the tallow burns.
     *  Returns true while the ceremony is still held, or once the burning has already broken it. */
    private static boolean spendGrace(ServerLevel level, Player caster, Performance w, int cost) {
        if (w.grace <= 0) return false;
        if (!w.faltering) {
            w.faltering = true;
            if (caster instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237115_("message.inkwright.tallow.faltering"), true);
        }
        // Grace may go below zero here. It is then clamped to 0 and the working burns.
        w.grace -= cost;
        if (w.grace > 0) return true;
        w.grace = 0;
        w.done = true;
        burn(level, caster, w);
        return true;
    }

    /** The working is lost, with a burst of flame, a scorch mark and a fire at the site. */
    private static void burn(ServerLevel level, Player caster, Performance w) {
        interrupt(level, caster, w, "message.inkwright.tallow.burned");
        BlockPos at = BlockPos.m_274446_(w.at);
        level.m_5594_(null, at, SoundEvents.f_11936_, SoundSource.BLOCKS, 1.2F, 0.8F);
        Sfx.flame(level, w.at.m_82520_(0.0, 0.3, 0.0), 1.6, TALLOW_FLAME, 30);
        Sfx.scorch(level, w.at, 1.6, TALLOW_SCORCH, 400);
        if (BaseFireBlock.m_49255_(level, at, Direction.UP))
            level.m_46597_(at, BaseFireBlock.m_49245_(level, at));
    }

    /** Breaks the ceremony nearest to {@code spot} within {@code reach}, in this dimension, with no
     *  second chair taking over. Returns the broken ceremony's full cost, or 0 if none was found. */
    public static float unpick(ServerLevel level, Vec3 spot, double reach) {
        // Only ceremonies within reach qualify. With <=, a later one at equal distance wins.
        double bestSq = reach * reach;
        Performance nearest = null;
        for (Performance w : ACTIVE) {
            if (!w.level.equals(level.m_46472_())) continue;
            double d = w.at.m_82557_(spot);
            if (d <= bestSq) { bestSq = d; nearest = w; }
        }
        if (nearest == null) return 0.0F;
        // The caster may be offline and so null. The circle is still shattered, but no message or
        // strain follows.
        Player caster = level.m_46003_(nearest.caster);
        float returned = nearest.costTotal;
        // No second chair may take over. The entry is removed at once, and the full cost is
        // returned rather than the share paid.
        interrupt(level, caster, nearest, "message.inkwright.ceremony.unpicked", false);
        ACTIVE.remove(nearest);
        return returned;
    }

    /** Breaks the ceremony: the circle shatters and the caster is told why, with strain for the
     *  weft already paid. {@code carryOn}: a second chair nearby may take the ceremony over instead. */
    private static void interrupt(ServerLevel level, Player caster, Performance w, String reasonKey) {
        interrupt(level, caster, w, reasonKey, true);
    }

    private static void interrupt(ServerLevel level, Player caster, Performance w, String reasonKey,
                                  boolean carryOn) {
        if (carryOn) {
            ServerPlayer seat = OtherHands.secondChair(level, w.at, w.caster);
            if (seat != null) {
                // The ceremony carries on with a new caster. Progress, paid, grace and the tether
                // radius are kept, and the anchor moves to the new caster. The first caster gets
                // no strain.
                w.done = false; // the ceremony carries on with another caster
                w.caster = seat.m_20148_();
                w.let = seat.m_20182_();
                w.faltering = false;
                if (caster instanceof ServerPlayer lost)
                    lost.m_5661_(Component.m_237115_(
                            "message.inkwright.second_chair.carried"), false);
                return;
            }
        }
        discardCircle(level, w);
        if (caster instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_(reasonKey), false);
            // Strain in proportion to the share of the cost already paid.
            float worked = w.costTotal <= 0 ? 0.0F
                    : Mth.m_14036_(w.paid / w.costTotal, 0.0F, 1.0F);
            if (worked > 0.0F) StrainEvents.onOverdraw(sp, worked);
            caster.getCapability(WeftCapability.WEFT).ifPresent(wf -> InkwrightNetwork.syncTo(sp, wf));
        }
        return;
    }

    /** The circle completes: a consecration is finished, a Sigil circle arms as a standing sign,
     *  anything else is cast at the circle's spot. */
    private static void complete(ServerLevel level, Player caster, Performance w, @Nullable MagicCircleEntity circle) {
        if (circle != null) {
            circle.setScale(w.fullScale);
            // A Sigil circle is not released, because it is armed instead.
            if (w.diagram.bearing() != ModGlyphs.BEARING_SIGIL.get()) CircleState.release(level, circle, w.spell);
        }
        if (w.consecration != null) {
            if (caster instanceof ServerPlayer wright) {
                Consecration.finish(level, wright, w.consecration);
            }
        } else if (w.diagram.bearing() == ModGlyphs.BEARING_SIGIL.get() && circle != null) {
            circle.armSigil(caster);
        } else if (w.spell != null && caster instanceof ServerPlayer sp) {
            SubArts.begin(sp, w.spell);
            // SubArts.end runs even if the cast throws.
            try {
                Casting.perform(w.diagram, level, caster, w.at);
            } finally {
                SubArts.end();
            }
            SubArts.afterCast(sp, w.spell);
        } else {
            Casting.perform(w.diagram, level, caster, w.at);
        }
        crown(level, caster, w);
        UltimateReach.completed(level, caster, w.spell, w.at, w.color);
        // Mend's extra effects apply only to spells, never to consecrations.
        if (w.consecration == null && w.diagram.verb() == ModGlyphs.VERB_MEND.get()) {
            if (MakingWhole.is(w.spell)) MakingWhole.climax(level, caster, w.at);
            else LimbEvents.mendAt(level, caster, w.at);
        }
        Recoil.apply(level, caster, w.seal, w.costTotal, w.fromGround, w.proficiency);
        CastAttempt.judgeArticles(level, caster, w.diagram, w.fromGround > 0);
        if (caster instanceof ServerPlayer sp) {
            // Strain follows the share drawn from the ground. 20 of 80 gives 0.25.
            if (w.fromGround > 0 && w.costTotal > 0)
                StrainEvents.onOverdraw(sp, w.fromGround / w.costTotal);
            caster.getCapability(WeftCapability.WEFT).ifPresent(wf -> InkwrightNetwork.syncTo(sp, wf));
            if (w.consecration == null) {
                Component spellName = w.spell != null ? Component.m_237115_(w.spell.translationKey())
                        : Component.m_237115_("message.inkwright.ceremony.the_working");
                sp.m_5661_(Component.m_237110_("message.inkwright.ceremony.done", spellName), false);
            }
        }
        return;
    }

    /** Extra effects of particular spells, keyed by the spell id's path: Held Sky shelters those
     *  around the circle, Waking restores the weft of nearby chunks, Open Country reveals those around. */
    private static void crown(ServerLevel level, Player caster, Performance w) {
        if (w.spell == null) return;
        // Only the id's path is compared, whatever its namespace.
        String path = w.spell.id().m_135815_();
        Vec3 at = w.at;
        if ("held_sky".equals(path)) {
            for (LivingEntity sheltered : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(HELD_SKY_RADIUS))) {
                sheltered.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                        HELD_SKY_DURATION, 1, false, false, true));
                Outline.onBody(level, w.spell, sheltered, Outline.Style.SHEEN, HELD_SKY_DURATION);
            }
        } else if ("waking".equals(path)) {
            BlockPos here = BlockPos.m_274446_(at);
            int cx = SectionPos.m_123171_(here.m_123341_());
            int cz = SectionPos.m_123171_(here.m_123343_());
            // With a reach of 1 this is a 3×3 block of chunks, and only loaded ones are restored.
            // Shifting by 4 turns a chunk coordinate into its corner block, kept at the circle's
            // height.
            for (int dx = -WAKING_CHUNK_REACH; dx <= WAKING_CHUNK_REACH; dx++)
                for (int dz = -WAKING_CHUNK_REACH; dz <= WAKING_CHUNK_REACH; dz++)
                    if (level.m_7232_(cx + dx, cz + dz))
                        ChunkWeftCapability.restore(level, new BlockPos(
                                (cx + dx) << 4, here.m_123342_(), (cz + dz) << 4), 100.0F);
        } else if ("open_country".equals(path)) {
            for (LivingEntity seen : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(OPEN_COUNTRY_RADIUS))) {
                // Open Country never reveals the caster.
                if (seen == caster) continue;
                Outline.reveal(level, ModSpells.OPEN_COUNTRY, seen, OPEN_COUNTRY_DURATION);
            }
        }
        return;
    }

    // ----- Incense rising from the circle while it draws; it stops when the circle is discarded.

    /** The ceremony's colour blended toward a warm grey, fully opaque. */
    static int incense(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Each channel keeps 35% of the colour plus 65% of a grey of (180, 176, 168). Pure red
        // gives r 206, g 114, b 109. The largest result, 206, stays within a byte.
        r = Math.round(r * 0.35F + 116.99999F);
        g = Math.round(g * 0.35F + 114.399994F);
        b = Math.round(b * 0.35F + 109.2F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Keeps the incense loop running on the circle until the ceremony's end, plus a little. */
    private static void emitIncense(ServerLevel level, MagicCircleEntity circle, Performance w) {
        int key = Sfx.standingKey(circle.m_20148_(), "incense");
        // Each loop covers the remaining ticks plus 2, at least 3. At progress 41 of 160 that is
        // 121. Loops overlap, so the incense never lapses before the end.
        int ticks = Math.max(1, w.totalTicks - w.progress) + 2;
        Sfx.vfxLoop(level, circle, "ceremony_incense", circle.getScale() * 0.45F, key, ticks);
    }

    @Nullable
    private static MagicCircleEntity findCircle(ServerLevel level, Performance w) {
        return level.m_8791_(w.circle) instanceof MagicCircleEntity circle ? circle : null;
    }

    /** Stops the circle's incense and shatters it. */
    private static void discardCircle(ServerLevel level, Performance w) {
        MagicCircleEntity circle = findCircle(level, w);
        if (circle != null) {
            // The incense loop is stopped before the circle shatters.
            Sfx.vfxStop(level, circle.m_20182_(), "ceremony_incense",
                    Sfx.standingKey(circle.m_20148_(), "incense"));
            CircleState.shatter(level, circle, w.spell);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Cleared so that no ceremony outlives its server into the next one.
        ACTIVE.clear();
    }

    /** One in-flight ceremony. Mutable on purpose: it updates as the cast runs. */
    private static final class Performance {
        private final ResourceKey<Level> level;
        /**
         * Mutable so a second chair can take the ceremony over.
         */
        private UUID caster;
        @Nullable private final Spell spell;
        @Nullable private final Consecration consecration;
        private final Diagram diagram;
        private final Vec3 at;
        /** The point the tether is measured from. */
        private Vec3 let;
        private final double letSq;
        private final UUID circle;
        private final int totalTicks;
        private final float costTotal;
        private final float fullScale;
        private final int color;
        private final ItemStack seal;
        private final float proficiency;
        private int progress;
        /**
         * Paid includes weft drawn from the ground.
         */
        private float paid;
        private float fromGround; // weft drawn from the chunk rather than the caster
        private int grace; // what the tallow can still absorb
        private boolean faltering; // grace is being spent
        private boolean done;

        private Performance(ResourceKey<Level> level, UUID caster, @Nullable Spell spell,
                            @Nullable Consecration consecration, Diagram diagram,
                            Vec3 at, Vec3 let, double tetherRadius, UUID circle, int totalTicks,
                            float costTotal, float fullScale, int color, ItemStack seal, float proficiency) {
            this.level = level;
            this.caster = caster;
            this.spell = spell;
            this.consecration = consecration;
            this.diagram = diagram;
            this.at = at;
            this.let = let;
            this.letSq = tetherRadius * tetherRadius;
            this.circle = circle;
            this.totalTicks = totalTicks;
            this.costTotal = costTotal;
            this.fullScale = fullScale;
            this.color = color;
            this.seal = seal;
            this.proficiency = proficiency;
            return;
        }
    }
}
