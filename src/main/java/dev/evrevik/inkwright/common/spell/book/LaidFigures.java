package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;
import dev.evrevik.inkwright.common.registry.SpellObjects;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The six laid figures. Each places one spell object of its kind, tint and lifetime, then plays a burst and a sound.
 *
 * <p>SHIELDWALL is seated a little ahead of the caster along his flattened look; the others are laid at the cast
 * point.</p>
 */
public final class LaidFigures {

    /**
     * Both tints are ARGB. WARD_VIOLET is shared by shieldwall, threshold and held sky, and
     * BIND_BROWN by snare and still water, so changing one recolours every figure that uses it.
     */
    private static final int WARD_VIOLET = 0xFF9B7BC4;
    private static final int BIND_BROWN = 0xFFB07A4A;
    private static final int SEVER_RUST = 0xFFCC5522;
    /** Ticks handed to the held sky's effect scope. */
    private static final int HELD_SKY_RAISE = 50;

    private LaidFigures() {}

    /** The effect key for one laying, built from the caster, the game time and the figure's name. */
    private static int laidKey(ServerLevel level, Player caster, String what) {
        // Two layings of the same figure by one caster in the same game tick get the same key.
        return Sfx.standingKey(caster.m_20148_(), level.m_46467_(), what);
    }

    /** Registers the six laid-figure effects. */
    public static void install() {
        SpellEffects.register(ModSpells.SHIELDWALL, new Shieldwall());
        SpellEffects.register(ModSpells.SNARE, new Snare());
        SpellEffects.register(ModSpells.THRESHOLD, new Threshold());
        SpellEffects.register(ModSpells.DEADFALL, new Deadfall());
        SpellEffects.register(ModSpells.HELD_SKY, new HeldSky());
        SpellEffects.register(ModSpells.STILL_WATER, new StillWater());
    }

    /** Seats one spell object at the given point, set to its kind, tint and lifetime. */
    private static SpellObjectEntity lay(ServerLevel level, Vec3 at, float yaw, SpellObjectKind kind, int colorARGB,
            int lifetime) {
        // Position, kind, tint and lifetime are all set before the object is added to the level.
        SpellObjectEntity object = new SpellObjectEntity(SpellObjects.get(), level);
        object.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        object.setKind(kind);
        object.setColorARGB(colorARGB);
        object.setLifetime(lifetime);
        level.m_7967_(object);
        return object;
    }

    /** The wall seated ahead of the caster along his flattened look, turned to his yaw. */
    private static final class Shieldwall implements SpellEffects.Effect {

        static final double AHEAD = 2.5;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The seat is measured from the caster's own position, not from the cast point.
            // Dropping the vertical part keeps the wall level. A look straight up or down leaves
            // almost no horizontal length, so +Z stands in before normalising.
            Vec3 aim = caster.m_20154_();
            Vec3 flat = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
            if (flat.m_82556_() < 1.0E-6) {
                flat = new Vec3(0.0, 0.0, 1.0);
            }
            // Facing due +X, the seat is the caster's position plus (2.5, 0, 0).
            Vec3 seat = caster.m_20182_().m_82549_(flat.m_82541_().m_82490_(AHEAD));
            // 100 ticks is five seconds at twenty ticks a second.
            lay(level, seat, caster.m_146908_(), SpellObjectKind.SHIELDWALL, WARD_VIOLET, 100);
            Sfx.shockwave(level, seat, 1.2, WARD_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(seat), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.8F, 0.7F);
        }
    }

    /** The snare laid at the cast point. */
    private static final class Snare implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            lay(level, at, caster.m_146908_(), SpellObjectKind.SNARE, BIND_BROWN, 100);
            // The scope closes when the burst returns, even if it throws. The sound below plays
            // outside it.
            try (var as = Sfx.as(ModSpells.SNARE,
                    laidKey(level, caster, "snare"), 100)) {
                Sfx.shockwave(level, at, 1.1, BIND_BROWN);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12524_,
                    SoundSource.BLOCKS, 0.7F, 0.9F);
        }
    }

    /** The threshold laid at the cast point; its burst runs along the caster's flattened look. */
    private static final class Threshold implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            lay(level, at, caster.m_146908_(), SpellObjectKind.THRESHOLD, WARD_VIOLET, 100);
            Vec3 aim = caster.m_20154_();
            // The burst runs along the look with its vertical part dropped. The same +Z fallback
            // covers a vertical look.
            Vec3 through = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
            if (through.m_82556_() < 1.0E-6) {
                through = new Vec3(0.0, 0.0, 1.0);
            }
            try (var as = Sfx.as(ModSpells.THRESHOLD,
                    laidKey(level, caster, "threshold"), 100)) {
                Sfx.shockwave(level, at, through, 1.4, WARD_VIOLET);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12056_, SoundSource.BLOCKS, 0.7F, 0.8F);
        }
    }

    /** The deadfall laid at the cast point for a short resting lifetime. */
    private static final class Deadfall implements SpellEffects.Effect {

        static final int RESTING = 60;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Deadfall opens no effect scope, unlike snare, threshold, held sky and still water.
            lay(level, at, caster.m_146908_(), SpellObjectKind.DEADFALL, SEVER_RUST, RESTING);
            Sfx.fracture(level, at, 1.2, SEVER_RUST);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_, SoundSource.BLOCKS, 0.7F, 0.6F);
        }
    }

    /** The held sky laid at the cast point with a long lifetime. */
    private static final class HeldSky implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // 3600 ticks is three minutes. The scope below lasts only HELD_SKY_RAISE (50) ticks,
            // so it ends long before the object does.
            lay(level, at, caster.m_146908_(), SpellObjectKind.HELD_SKY, WARD_VIOLET, 3600);
            try (var as = Sfx.as(ModSpells.HELD_SKY,
                    laidKey(level, caster, "held_sky"), HELD_SKY_RAISE)) {
                Sfx.shockwave(level, at, 3.0, WARD_VIOLET);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_,
                    SoundSource.BLOCKS, 0.8F, 1.2F);
        }
    }

    /** The still water laid at the cast point. */
    private static final class StillWater implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            lay(level, at, caster.m_146908_(), SpellObjectKind.STILL_WATER, BIND_BROWN, 100);
            try (var as = Sfx.as(ModSpells.STILL_WATER,
                    laidKey(level, caster, "still_water"), 100)) {
                Sfx.shockwave(level, at, 1.3, BIND_BROWN);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12537_,
                    SoundSource.BLOCKS, 0.7F, 1.1F);
        }
    }
}
