package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.Law;
import dev.evrevik.inkwright.common.work.WorkEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Six working figures — DRAW DOWN, QUIET ROOM, FOLD, CART'S LINE, SUMP and LONG WALK —
 * together with the server hooks that keep their standing effects running.
 */
public final class WorkingFigures {

    private WorkingFigures() {}

    public static final Spell DRAW_DOWN = ModSpells.register("draw_down",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(   // a level bar, two hafts running down to a point
                    Stroke.polyline(-0.90f, 0.74f, 0.90f, 0.74f),
                    Stroke.polyline(-0.58f, 0.62f, -0.26f, 0.02f, 0.0f, -0.66f),
                    Stroke.polyline(0.58f, 0.62f, 0.26f, 0.02f, 0.0f, -0.66f)));

    private static final float DRAW_TAKE = 34.0f;
    private static final float DRAW_YIELD = 0.62f;  // ~21 points returned per draw

    // ---- QUIET ROOM — a ward inside which no mob may spawn for QUIET_TICKS. ----

    public static final Spell QUIET_ROOM = ModSpells.register("quiet_room",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD,
            List.of(),
            List.of(   // an open square, a gate turned aside
                    Stroke.polyline(-0.76f, -0.76f, 0.76f, -0.76f),
                    Stroke.polyline(0.76f, -0.76f, 0.76f, 0.76f),
                    Stroke.polyline(-0.76f, 0.76f, -0.76f, -0.76f),
                    Stroke.polyline(-0.76f, 0.76f, -0.18f, 0.76f)));

    private static final int QUIET_TICKS = 12000;
    private static final double QUIET_RADIUS = 40.0;
    private static final int QUIET_BEAT = 20;   // walls re-shown once a second
    private static final int CIRCLE_AT_CAST = 60;   // lifetime of the circle laid at cast

    /**
     * As a record, Ground compares by value. QUIET_STRUCK and retainAll rely on that, so two rooms
     * with identical fields share one throttle entry.
     */
    private record Ground(ResourceKey<Level> dimension, Vec3 at, double reach,
                          UUID wright, long until) {
        /**
         * The test is a sphere of radius reach around the centre, in this dimension only, up to
         * but not including tick until. Comparing squared lengths avoids a square root.
         */
        boolean holds(ServerLevel level, Vec3 point) {
            return dimension.equals(level.m_46472_())
                    && level.m_46467_() < until
                    && point.m_82557_(at) <= reach * reach;
        }
    }

    /**
     * These lists are static and shared by every level. serverStopped empties them.
     */
    private static final List<Ground> quiet = new ArrayList<>();
    private static final long QUIET_EVERY = 5;
    private static final double QUIET_TALL = 12.0;
    private static final double QUIET_SUNK = 2.0;

    // Last tick each room showed a refused spawn, to throttle the effect.
    private static final Map<Ground, Long> QUIET_STRUCK = new HashMap<>();

    /**
     * The key is built only from fields fixed at cast, so the walls, the struck arcs and expire's
     * unstand all work out the same key for the same room.
     */
    private static int quietKey(Ground room) {
        return Sfx.standingKey(room.dimension(), room.at(), room.wright(), room.until());
    }

    // The room's standing wall effect, kept alive until the ward ends.
    private static void quietWalls(ServerLevel level, Ground room) {
        int life = Sfx.standingLife(QUIET_BEAT, level.m_46467_(), room.until());
        int shieldKey = quietKey(room);
        // The shockwave is issued under the room's key, so expire can later clear it with unstand.
        try (Sfx.As as = Sfx.as(QUIET_ROOM, shieldKey, life)) {
            Sfx.shockwave(level, room.at(), room.reach(), tint(QUIET_ROOM));
        }
    }

    // A refused spawn shows a short arc on the nearer wall face, at the height it was refused.
    private static void quietStruck(ServerLevel level, Ground room, Vec3 refused) {
        long now = level.m_46467_();
        Long last = QUIET_STRUCK.get(room);
        // Each room shows at most one refused spawn per QUIET_EVERY (5) ticks. Later refusals in
        // that window are still denied, just not shown.
        if (last != null && now - last < QUIET_EVERY) return;
        QUIET_STRUCK.put(room, now);
        Vec3 off = refused.m_82546_(room.at());
        double r = room.reach();
        // The arc height is kept between −QUIET_SUNK (−2) and 10 blocks from the centre.
        double y = Math.max(-QUIET_SUNK, Math.min(10.0, off.f_82480_));
        Vec3 on;
        Vec3 in;
        // The wall face is picked by the larger horizontal offset, and a tie goes to the x faces.
        // For example, with r = 40 and an offset of (50, 3, −12), the arc sits at (40, 3, −12)
        // from the centre and points one block along −x.
        if (Math.abs(off.f_82479_) >= Math.abs(off.f_82481_)) {
            // If x is 0 here then z is 0 too, because |x| ≥ |z|. A spawn straight over the centre
            // is then drawn on the +x face.
            double side = Math.signum(off.f_82479_ == 0.0 ? 1.0 : off.f_82479_);
            // The cross coordinate is clamped to ±r, so the arc stays on the face of the square
            // even though holds() tests a sphere.
            on = new Vec3(side * r, y, Math.max(-r, Math.min(r, off.f_82481_)));
            in = new Vec3(-side, 0.0, 0.0);
        } else {
            // z cannot be 0 here, because |z| > |x| ≥ 0.
            double side = Math.signum(off.f_82481_);
            on = new Vec3(Math.max(-r, Math.min(r, off.f_82479_)), y, side * r);
            in = new Vec3(0.0, 0.0, -side);
        }
        Vec3 at = room.at().m_82549_(on);
        int shieldKey = quietKey(room);
        // The struck arc lasts 12 ticks under the room's key.
        try (Sfx.As as = Sfx.as(QUIET_ROOM, shieldKey, 12)) {
            Sfx.arc(level, at, at.m_82549_(in), tint(QUIET_ROOM));
        }
    }

    // ---- FOLD — items dropped inside the ward go straight into the caster's inventory. ----

    public static final Spell FOLD = ModSpells.register("fold",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(),
            List.of(   // the square of the room drawing itself in, a corner turned down
                    Stroke.polyline(-0.70f, -0.70f, -0.70f, 0.70f, 0.70f, 0.70f),
                    Stroke.polyline(-0.70f, -0.70f, 0.70f, 0.70f),
                    Stroke.polyline(0.16f, -0.70f, 0.70f, -0.16f)));

    private static final int FOLD_TICKS = 12000;
    private static final double FOLD_RADIUS = 12.0;

    private static final List<Ground> folds = new ArrayList<>();

    // ---- CART'S LINE — a line laid down the way the caster faces; items lying inside it
    // are pushed along it. ----

    public static final Spell CARTERS_LINE = ModSpells.register("carters_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(   // the shaft, the barbed head, the rail wall at the tail
                    Stroke.polyline(-0.92f, 0.0f, 0.72f, 0.0f),
                    Stroke.polyline(0.36f, -0.38f, 0.86f, 0.0f, 0.36f, 0.38f),
                    Stroke.polyline(-0.92f, -0.44f, -0.92f, 0.44f)));

    private static final int CART_TICKS = 12000;
    private static final double CART_LENGTH = 16.0;
    private static final double CART_WIDTH = 1.6;   // each side from the line
    private static final double CART_PUSH = 0.055;  // added to an item's velocity each tick
    private static final int CART_BEAT = 40;        // how often the line is re-shown

    private record Road(Ground ground, Vec3 aim) {}

    private static final List<Road> roads = new ArrayList<>();

    // ---- SUMP — clears water from a round area, one layer at a time from the top down. ----

    public static final Spell SUMP = ModSpells.register("sump",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(   // the swell showing its crown, the surface stepping down
                    Stroke.arc(0.0f, -0.10f, 0.86f, 20, 140),
                    Stroke.polyline(-0.66f, -0.02f, 0.66f, -0.02f),
                    Stroke.polyline(-0.48f, 0.26f, 0.48f, 0.26f),
                    Stroke.polyline(-0.26f, 0.52f, 0.26f, 0.52f)));

    private static final int SUMP_RADIUS = 6;
    private static final int SUMP_DEPTH = 9;        // layers to walk the surface down
    private static final int SUMP_LAYER_TICKS = 22; // ticks between layers

    private record Drain(ResourceKey<Level> dimension, BlockPos centre, int layer, long next) {}
    private static final List<Drain> drains = new ArrayList<>();

    // ---- LONG WALK — the first cast marks where the caster stands; a later cast in the same
    // dimension, before the mark lapses and while strain is low enough, returns them to it. ----

    public static final Spell LONG_WALK = ModSpells.register("long_walk",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(   // two feet far apart, a dashed walk between them
                    Stroke.circle(-0.74f, 0.0f, 0.22f),
                    Stroke.circle(0.74f, 0.0f, 0.22f),
                    Stroke.polyline(-0.44f, 0.0f, -0.24f, 0.0f),
                    Stroke.polyline(-0.10f, 0.0f, 0.10f, 0.0f),
                    Stroke.polyline(0.24f, 0.0f, 0.44f, 0.0f)));

    /**
     * At 20 ticks a second, 72000 ticks is an hour.
     */
    private static final int WALK_TICKS = 72000;        // the mark lasts an hour
    private static final float WALK_STRAIN = 0.35f;
    private static final String WALK_TAG = "inkwright:long_walk";
    private static final int WALK_BEAT = 20;   // prints laid once a second
    private static final int WALK_PRINT_LIFE = 60;  // longer than the beat, so the treads knit into one line
    private static final int WALK_PAIRS = 3;   // print slots cycled while walking
    private static final double WALK_AHEAD = 1.6;       // lay the treads where the next ones go

    private static final int WALK_FAINT = 150;
    private static final Map<UUID, Vec3> WALKED_FROM = new HashMap<>();

    /**
     * Binds each figure to its effect. A figure not registered here does nothing when placed.
     */
    public static void install() {
        SpellEffects.register(DRAW_DOWN, new Effects.DrawDown());
        SpellEffects.register(QUIET_ROOM, new Effects.QuietRoom());
        SpellEffects.register(FOLD, new Effects.Fold());
        SpellEffects.register(CARTERS_LINE, new Effects.CartersLine());
        SpellEffects.register(SUMP, new Effects.Sump());
        SpellEffects.register(LONG_WALK, new Effects.LongWalk());
    }

    private static final class Effects {

        // DRAW DOWN — draws weft from the chunk at the bearing into the caster's pool. Refused
        // where the waking-field law holds, or when the chunk is too thin to give.
        private static final class DrawDown implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;
                BlockPos pos = BlockPos.m_274446_(at);
                Weft pool = wright.getCapability(WeftCapability.WEFT).orElse(null);
                if (pool == null) return;

                // The law is checked before tryDraw, so a held cast takes nothing from the chunk.
                if (WorkEvents.holdsAt(level, Law.WAKING_FIELD, pos)) {
                    wright.m_5661_(Component.m_237115_("message.inkwright.draw_down.held")
                            .m_130940_(ChatFormatting.DARK_GRAY), true);
                    return;
                }
                if (!ChunkWeftCapability.tryDraw(level, pos, DRAW_TAKE)) {
                    wright.m_5661_(Component.m_237115_("message.inkwright.draw_down.thin")
                            .m_130940_(ChatFormatting.DARK_GRAY), true);
                    return;
                }
                // The chunk has already lost the full DRAW_TAKE. The pool gains at most 34 × 0.62
                // ≈ 21.08, less when near full: a pool at 90 of 100 gains 10, and a full pool
                // gains 0.
                float gained = Math.min(DRAW_TAKE * DRAW_YIELD, pool.max() - pool.current());
                pool.set(pool.current() + gained, pool.max());

                int colour = tint(DRAW_DOWN);
                Sfx.shockwave(level, at, 2.6, colour);
                Sfx.arc(level, at, wright.m_146892_(), colour);   // the weft rising to meet the caster
                Sfx.haze(level, at.m_82520_(0, 0.6, 0), 2.2, colour, 70);
                Sfx.scorch(level, at, 3.4, colour, 2400);
                level.m_5594_(null, pos, SoundEvents.f_215740_,
                        SoundSource.PLAYERS, 1.0f, 0.8f);

                ChunkWeft ground = ChunkWeftCapability.at(level, pos);
                // Fallowness is read after the draw, so it reflects the chunk as this cast left
                // it.
                boolean fallow = ground != null && ground.isFallow(level.m_46467_());
                wright.m_5661_(
                        Component.m_237110_(fallow ? "message.inkwright.draw_down.fallow"
                                : "message.inkwright.draw_down.drawn", (int) gained), true);
            }

        }

        // QUIET ROOM — sets the ward at the bearing and lays its circle.
        private static final class QuietRoom implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;

                Ground room = new Ground(level.m_46472_(), at, QUIET_RADIUS,
                        wright.m_20148_(), level.m_46467_() + QUIET_TICKS);
                quiet.add(room);

                quietWalls(level, room);
                lay(level, wright, QUIET_ROOM, at, 6.5f, CIRCLE_AT_CAST, 0.15f);

                Sfx.shockwave(level, at, 6.0, tint(QUIET_ROOM));
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_,
                        SoundSource.PLAYERS, 0.8f, 1.9f);
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.quiet_room.set"), true);
            }

        }

        private static final class Fold implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;

                folds.add(new Ground(level.m_46472_(), at, FOLD_RADIUS,
                        wright.m_20148_(), level.m_46467_() + FOLD_TICKS));
                // The circle lives the whole FOLD_TICKS because a fold has no re-shown standing
                // effect. Rooms only need a short circle at cast because their walls are re-shown.
                lay(level, wright, FOLD, at, 4.0f, FOLD_TICKS, 0.6f);

                Sfx.shockwave(level, at, 3.0, tint(FOLD));
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 0.9f, 1.2f);
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.fold.set"), true);
            }

        }

        private static final class CartersLine implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;

                // The aim is a horizontal unit vector. Looking straight up or down gives +z.
                Vec3 aim = flat(wright.m_20154_());
                // The ground is centred halfway down the line from the bearing.
                Vec3 middle = at.m_82549_(aim.m_82490_(CART_LENGTH * 0.5));
                // Reach is 0.6 × 16 = 9.6. The rail's far corner lies at about √(8² + 1.6² + 2²) ≈
                // 8.4 from the middle, so carry's search box always covers the whole rail.
                Road road = new Road(new Ground(level.m_46472_(), middle, CART_LENGTH * 0.6,
                        wright.m_20148_(), level.m_46467_() + CART_TICKS), aim);
                roads.add(road);

                lay(level, wright, CARTERS_LINE, at, 2.4f, 60, 1.1f);

                // Show the line as it is laid.
                WorkingHooks.showRoad(level, road, level.m_46467_());

                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144049_,
                        SoundSource.PLAYERS, 1.0f, 0.7f);
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.carters_line.set"), true);
            }

        }

        // SUMP — starts a drain at the bearing; WorkingHooks.empty works it down layer by layer.
        private static final class Sump implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) return;

                // next is the cast tick, so the first layer is cleared on the following server
                // tick.
                drains.add(new Drain(level.m_46472_(), BlockPos.m_274446_(at), 0, level.m_46467_()));
                // The circle lasts 22 × 9 = 198 ticks, about as long as the drain takes to work
                // down.
                lay(level, wright, SUMP, at, 3.2f, SUMP_LAYER_TICKS * SUMP_DEPTH, 0.9f);

                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11778_,
                        SoundSource.PLAYERS, 1.2f, 0.6f);
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.sump.set"), true);
            }

        }

        // LONG WALK — sets a new mark when none is live here, otherwise walks the caster back to it
        // unless their strain is above WALK_STRAIN.
        private static final class LongWalk implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (!(caster instanceof ServerPlayer wright)) return;

                // An absent tag reads as an empty compound, so "X" is missing and the mark is not
                // live.
                CompoundTag mark = wright.getPersistentData().m_128469_(WALK_TAG);
                long now = level.m_46467_();
                // The dimension is compared as the string form of its key, the same form setMark
                // writes.
                boolean live = mark.m_128441_("X")
                        && mark.m_128461_("Dim").equals(level.m_46472_().m_135782_().toString())
                        && now < mark.m_128454_("Until");

                // A mark that has lapsed or is in another dimension is overwritten by a new one at
                // the caster's feet. The faded message is sent only when some mark existed before.
                if (!live) {
                    if (mark.m_128441_("X")) {
                        wright.m_5661_(Component.m_237115_("message.inkwright.long_walk.faded")
                                .m_130940_(ChatFormatting.DARK_GRAY), true);
                    }
                    setMark(wright, level, now);
                    return;
                }

                // The strain check comes after the liveness check, so a strained caster keeps the
                // mark for a later try.
                if (Strain.valueOf(wright) > WALK_STRAIN) {
                    wright.m_5661_(Component.m_237115_("message.inkwright.long_walk.strained")
                            .m_130940_(ChatFormatting.DARK_RED), true);
                    return;
                }

                Vec3 to = new Vec3(mark.m_128459_("X"), mark.m_128459_("Y"), mark.m_128459_("Z"));
                int colour = tint(LONG_WALK);
                Sfx.shockwave(level, wright.m_20182_(), 2.2, colour);
                Sfx.haze(level, wright.m_146892_(), 1.8, colour, 40);
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.7f);

                // This must run before the tag is removed below, because it reads the mark's Until
                // to rebuild the footprint keys.
                WorkingHooks.unwalk(level, wright, mark.m_128454_("Until"));
                wright.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, wright.m_146908_(), wright.m_146909_());
                // With the tag gone, the next cast sets a new mark instead of walking.
                wright.getPersistentData().m_128473_(WALK_TAG);   // one walk per mark

                Sfx.shockwave(level, to, 2.2, colour);
                Sfx.haze(level, to.m_82520_(0, 1.0, 0), 1.8, colour, 40);
                level.m_5594_(null, BlockPos.m_274446_(to),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.3f);
                wright.m_5661_(Component.m_237115_("message.inkwright.long_walk.walked"), true);
            }

            private static void setMark(ServerPlayer wright, ServerLevel level, long now) {
                CompoundTag mark = new CompoundTag();
                mark.m_128347_("X", wright.m_20185_());
                mark.m_128347_("Y", wright.m_20186_());
                mark.m_128347_("Z", wright.m_20189_());
                mark.m_128359_("Dim", level.m_46472_().m_135782_().toString());
                mark.m_128356_("Until", now + WALK_TICKS);
                wright.getPersistentData().m_128365_(WALK_TAG, mark);
                // The circle is laid at the caster's own position, not the bearing.
                lay(level, wright, LONG_WALK, wright.m_20182_(), 2.0f, 60, 1.4f);
                Sfx.shockwave(level, wright.m_20182_(), 1.8, tint(LONG_WALK));
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_12326_, SoundSource.PLAYERS, 0.9f, 1.4f);
                wright.m_5661_(Component.m_237115_("message.inkwright.long_walk.marked"), true);
            }
        }
    }

    private static void lay(ServerLevel level, Player wright, Spell spell, Vec3 at, float scale,
                             int ticks, float spin) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // The circle is raised 0.05 above the point and turned to the caster's yaw.
        circle.m_7678_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, wright.m_146908_(), 0.0f);
        circle.setDiagram(spell.toDiagram(List.of()));
        circle.setSpellId(spell.id().toString());
        circle.setScale(scale);
        circle.setColorARGB(tint(spell));
        circle.setLifetime(ticks);
        circle.setSpin(spin);
        level.m_7967_(circle);
    }

    /**
     * Colour comes from the verb. DRAW DOWN, CART'S LINE, SUMP and LONG WALK all use VERB_MOVE and
     * so share a tint.
     */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    private static Vec3 flat(Vec3 look) {
        Vec3 level = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Below a squared length of 1e-6 the horizontal part is too small to normalise.
        return level.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : level.m_82541_();
    }

    // Any block holding fluid reads wet; empty() then clears only waterlogged blocks and plain water.
    private static boolean wet(BlockState state) {
        // This is true for any fluid, lava included.
        return !state.m_60819_().m_76178_();
    }

    // ---- Server-side hooks for the standing workings ----

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class WorkingHooks {

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Acting only on END runs the hooks once per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            carry(event);
            empty(event);
            expire(event);
            rooms(event);
            walkers(event);
        }

        // Re-shows each live room's walls on its beat, only where someone can see them.
        private static void rooms(TickEvent.ServerTickEvent event) {
            if (quiet.isEmpty()) return;
            for (Ground room : quiet) {
                ServerLevel level = event.getServer().m_129880_(room.dimension());
                // A room whose dimension is gone is skipped here. expire() removes it, since
                // done() treats a missing level as finished.
                if (level == null) continue;
                long now = level.m_46467_();
                if (now >= room.until()) continue;
                if (!Sfx.onBeat(now, QUIET_BEAT, quietKey(room))) continue;
                if (!Sfx.watched(level, room.at(), room.reach())) continue;
                quietWalls(level, room);
            }
            // This relies on Ground's value equality to keep only entries of rooms still listed.
            QUIET_STRUCK.keySet().retainAll(quiet);   // drop throttle entries of expired rooms
        }

        // Draws the line's standing arc along its full length, only where someone can see it.
        static void showRoad(ServerLevel level, Road road, long now) {
            Vec3 middle = road.ground().at();
            if (!Sfx.watched(level, middle, CART_LENGTH)) return;
            // Stepping back half the length from the middle lands on the bearing, and the arc runs
            // the full 16 blocks from there, raised 0.2.
            Vec3 from = middle.m_82546_(road.aim().m_82490_(CART_LENGTH * 0.5));
            int key = roadKey(road);
            int life = Sfx.standingLife(CART_BEAT, now, road.ground().until());
            try (Sfx.As as = Sfx.as(CARTERS_LINE, key, life)) {
                Sfx.arc(level, from.m_82520_(0, 0.2, 0), from.m_82549_(road.aim().m_82490_(CART_LENGTH)).m_82520_(0, 0.2, 0),
                        tint(CARTERS_LINE));
            }
        }

        private static int roadKey(Road road) {
            return Sfx.standingKey(road.ground().dimension(), road.ground().at(), road.aim(),
                    road.ground().wright(), road.ground().until());
        }

        private static int walkKey(ServerPlayer wright, long until, int slot, int side) {
            return Sfx.standingKey(wright.m_20148_(), until, slot, side);
        }

        // Clears every footprint effect of a mark, including the standing slot.
        static void unwalk(ServerLevel level, ServerPlayer wright, long until) {
            // Slots run 0 to WALK_PAIRS inclusive, so the standing slot is cleared too: 4 slots
            // times 2 sides gives 8 keys.
            for (int slot = 0; slot <= WALK_PAIRS; slot++) {
                for (int side = 0; side < 2; side++) {
                    Sfx.unstand(level, wright.m_20182_(), LONG_WALK,
                            walkKey(wright, until, slot, side), 6.4);
                }
            }
            WALKED_FROM.remove(wright.m_20148_());
        }

        // Lays footprints for every player with a live mark, once per beat.
        private static void walkers(TickEvent.ServerTickEvent event) {
            for (ServerPlayer wright : event.getServer().m_6846_().m_11314_()) {
                if (!(wright.m_9236_() instanceof ServerLevel level)) continue;
                CompoundTag mark = wright.getPersistentData().m_128469_(WALK_TAG);
                long now = level.m_46467_();
                if (!mark.m_128441_("X") || now >= mark.m_128454_("Until")
                        || !mark.m_128461_("Dim").equals(level.m_46472_().m_135782_().toString())) {
                    // Forgetting the last position means a fresh mark starts with was == null, so
                    // its first print is a standing one.
                    WALKED_FROM.remove(wright.m_20148_());
                    continue;
                }
                long until = mark.m_128454_("Until");
                // The beat key comes from the player and the mark, so each mark keeps its own
                // phase.
                if (!Sfx.onBeat(now, WALK_BEAT, Sfx.standingKey(wright.m_20148_(), until))) continue;

                Vec3 here = wright.m_20182_();
                // The last position is stored every beat, even when nobody is watching, so the
                // next beat always measures one beat of travel.
                Vec3 was = WALKED_FROM.put(wright.m_20148_(), here);
                if (!Sfx.watched(level, here, 3.2)) continue;

                Vec3 went = was == null ? Vec3.f_82478_
                        : new Vec3(here.f_82479_ - was.f_82479_, 0.0, here.f_82481_ - was.f_82481_);
                // A squared horizontal move over 0.09 means more than 0.3 blocks in one 20-tick
                // beat. Anything less counts as standing still.
                boolean walking = went.m_82556_() > 0.09;
                Vec3 heading = walking ? went.m_82541_() : flat(wright.m_20154_());

                // Walking: prints ahead of the player, cycling through WALK_PAIRS slots with a short
                // life. Standing still: one extra slot held in place until the mark lapses.
                Vec3 print = walking ? here.m_82549_(heading.m_82490_(WALK_AHEAD)) : here;
                // Walking prints cycle slots 0, 1 and 2 by beat number; slot 3 (WALK_PAIRS) is
                // kept for standing still. Each walking slot comes round again every 3 beats (60
                // ticks), just as its WALK_PRINT_LIFE of 60 runs out.
                int slot = walking ? (int) Math.floorMod(now / WALK_BEAT, (long) WALK_PAIRS)
                                   : WALK_PAIRS;
                int life = walking ? WALK_PRINT_LIFE
                                   : Sfx.standingLife(WALK_BEAT, now, until);
                // The spell's tint with a fixed alpha.
                int colour = 0x96000000 | (tint(LONG_WALK) & 0xffffff);
                // solePair's result is read as two points per side: indices 0 and 1 for side 0, 2
                // and 3 for side 1.
                Vec3[] soles = RoadFigures.solePair(level, print, heading);
                for (int side = 0; side < 2; side++) {
                    int key = walkKey(wright, until, slot, side);
                    try (Sfx.As as = Sfx.as(LONG_WALK, key, life)) {
                        Sfx.arc(level, soles[side * 2], soles[side * 2 + 1], colour);
                    }
                }
            }
        }

        // Pushes items lying inside each live line along its aim, and re-shows the line on its beat.
        private static void carry(TickEvent.ServerTickEvent event) {
            if (roads.isEmpty()) return;
            for (Road road : roads) {
                ServerLevel level = event.getServer().m_129880_(road.ground().dimension());
                if (level == null) continue;
                long now = level.m_46467_();
                if (now >= road.ground().until()) continue;

                Vec3 middle = road.ground().at();
                double reach = road.ground().reach();
                for (ItemEntity item : level.m_45976_(ItemEntity.class,
                        new AABB(middle, middle).m_82400_(reach))) {
                    // Where along the line, and how far off it — only what lies inside the rail.
                    Vec3 offset = item.m_20182_().m_82546_(middle);
                    // The aim is a unit vector, so this is the signed distance along the line from
                    // its middle. The rail spans −8 to +8.
                    double along = offset.m_82526_(road.aim());
                    if (Math.abs(along) > CART_LENGTH * 0.5) continue;
                    // What is left after removing the along part is the offset from the line: its
                    // horizontal length must be at most CART_WIDTH, and it may sit at most 2
                    // blocks above or below.
                    Vec3 across = offset.m_82546_(road.aim().m_82490_(along));
                    if (across.m_165925_() > CART_WIDTH * CART_WIDTH || Math.abs(across.f_82480_) > 2.0) continue;

                    // The push adds up every tick the item stays inside: 0.055 per tick.
                    item.m_20256_(item.m_20184_()
                            .m_82549_(road.aim().m_82490_(CART_PUSH)));
                    item.f_19812_ = true;
                }

                if (Sfx.onBeat(now, CART_BEAT, roadKey(road))) showRoad(level, road, now);
            }
        }

        // Each drain clears one layer per SUMP_LAYER_TICKS, working down from its centre's height,
        // and is dropped once SUMP_DEPTH layers are done.
        private static void empty(TickEvent.ServerTickEvent event) {
            if (drains.isEmpty()) return;
            // The loop runs backwards, so remove(i) never skips the next drain.
            for (int i = drains.size() - 1; i >= 0; i--) {
                Drain drain = drains.get(i);
                ServerLevel level = event.getServer().m_129880_(drain.dimension());
                // After the ninth layer the drain reaches layer 9 and is dropped on the next tick
                // it is visited.
                if (level == null || drain.layer() >= SUMP_DEPTH) {
                    drains.remove(i);   // dimension unloaded, or all layers done
                    continue;
                }
                if (level.m_46467_() < drain.next()) continue;

                // Layer 0 is the centre's own height. Layers 0 to 8 reach 8 blocks below it.
                int y = drain.centre().m_123342_() - drain.layer();
                int taken = 0;
                for (int dx = -SUMP_RADIUS; dx <= SUMP_RADIUS; dx++) {
                    for (int dz = -SUMP_RADIUS; dz <= SUMP_RADIUS; dz++) {
                        // Only columns with dx² + dz² ≤ 36 are cleared: a disc of radius 6.
                        if (dx * dx + dz * dz > SUMP_RADIUS * SUMP_RADIUS) continue;   // a round room, not a square
                        BlockPos pos = new BlockPos(drain.centre().m_123341_() + dx, y, drain.centre().m_123343_() + dz);
                        BlockState state = level.m_8055_(pos);
                        if (!wet(state)) continue;
                        // Waterlogged blocks are checked first and only lose their water. The
                        // block itself stays.
                        if (state.m_61138_(BlockStateProperties.f_61362_)) {
                            level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61362_, false), 3);
                        } else if (state.m_60734_() == Blocks.f_49990_) {
                            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                        } else {
                            continue;   // other fluids are left alone
                        }
                        taken++;
                    }
                }
                Vec3 face = new Vec3(drain.centre().m_123341_() + 0.5, y, drain.centre().m_123343_() + 0.5);
                if (taken > 0) {
                    try (Sfx.As as = Sfx.as(SUMP)) {
                        Sfx.shockwave(level, face, SUMP_RADIUS * 0.9, tint(SUMP));
                        Sfx.smoke(level, face, 0.8, tint(SUMP), 20);
                    }
                    level.m_5594_(null, BlockPos.m_274446_(face), SoundEvents.f_11781_,
                            SoundSource.BLOCKS, 0.7f, 0.6f + drain.layer() * 0.06f);
                }
                // A drain moves down a layer even when nothing was taken, so a dry layer still
                // costs SUMP_LAYER_TICKS.
                drains.set(i, new Drain(drain.dimension(), drain.centre(), drain.layer() + 1,
                        level.m_46467_() + SUMP_LAYER_TICKS));
            }
        }

        // Drops lapsed rooms, folds and lines, clearing the standing effects of rooms and lines.
        private static void expire(TickEvent.ServerTickEvent event) {
            quiet.removeIf(g -> {
                if (!done(event, g)) return false;
                ServerLevel level = event.getServer().m_129880_(g.dimension());
                // Walls are unstood before the room leaves the list, because the key needs the
                // room's fields.
                if (level != null) Sfx.unstand(level, g.at(), QUIET_ROOM, quietKey(g), g.reach());
                return true;
            });
            // Folds have no standing effect to clear.
            folds.removeIf(g -> done(event, g));
            roads.removeIf(r -> {
                if (!done(event, r.ground())) return false;
                ServerLevel level = event.getServer().m_129880_(r.ground().dimension());
                if (level != null) Sfx.unstand(level, r.ground().at(), CARTERS_LINE, roadKey(r), CART_LENGTH);
                return true;
            });
        }

        /**
         * An unloaded dimension counts as done, so its workings are dropped.
         */
        private static boolean done(TickEvent.ServerTickEvent event, Ground ground) {
            ServerLevel level = event.getServer().m_129880_(ground.dimension());
            return level == null || level.m_46467_() >= ground.until();
        }

        // Denies any spawn position check inside a live quiet room.
        @SubscribeEvent
        public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
            if (quiet.isEmpty()) return;
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            Vec3 at = new Vec3(event.getX(), event.getY(), event.getZ());
            for (Ground ground : quiet) {
                if (ground.holds(level, at)) {
                    // The first room that holds the point denies the spawn and gets the struck
                    // arc.
                    event.setResult(Event.Result.DENY);
                    quietStruck(level, ground, at);
                    return;
                }
            }
        }

        // An item entering the level inside the first fold that holds it goes into that fold's
        // caster's inventory, if they are online in the same dimension; the entity is cancelled
        // when it fits completely.
        @SubscribeEvent
        public static void onDrop(EntityJoinLevelEvent event) {
            if (folds.isEmpty() || event.getLevel().f_46443_) return;
            if (!(event.getEntity() instanceof ItemEntity drop)) return;
            if (!(event.getLevel() instanceof ServerLevel level)) return;

            for (Ground fold : folds) {
                if (!fold.holds(level, drop.m_20182_())) continue;
                ServerPlayer wright = level.m_7654_().m_6846_().m_11259_(fold.wright());
                // This returns rather than continuing, so a fold whose caster is offline, dead or
                // elsewhere still decides the drop, and later folds are not tried.
                if (wright == null || !wright.m_6084_()
                        || !wright.m_9236_().m_46472_().equals(level.m_46472_())) return;

                ItemStack stack = drop.m_32055_();
                // Adding to the inventory shrinks the stack in place. What remains is what did not
                // fit.
                wright.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) {
                    // Inventory full: what didn't fit stays on the ground.
                    drop.m_32045_(stack);
                    return;
                }
                // This uses game time, so drops on the same tick all show or all skip the arc.
                if (level.m_46467_() % 3 == 0) {
                    // Show the pull only on every third tick.
                    try (Sfx.As as = Sfx.as(FOLD)) {
                        Sfx.arc(level, drop.m_20182_(), wright.m_146892_(), tint(FOLD));
                    }
                }
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_12019_, SoundSource.PLAYERS, 0.25f, 1.8f);
                // Cancelling stops the item entity from ever joining the level.
                event.setCanceled(true);
                return;
            }
        }

        // Clear all state so a new server starts with none.
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            quiet.clear();
            QUIET_STRUCK.clear();
            folds.clear();
            roads.clear();
            drains.clear();
            WALKED_FROM.clear();
        }
    }
}
