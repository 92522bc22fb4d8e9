/*
 * Registers five call spells, one per spirit, each with a generated sigil drawing. bootstrap then
 * attaches to each spell an effect that spawns its spirit as a challenge for the caster. The spell
 * constants are built during class initialisation through ModSpells.register. Entity types are
 * fetched through suppliers only when a spell is placed, not when bootstrap runs.
 */
package dev.evrevik.inkwright.common.spirit;

import dev.evrevik.inkwright.common.entity.SuppliedSpiritKind;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.AuctioneerPreviewRegistration;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.SuppliedSpiritRegistration;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Call spells that summon a spirit for the caster to challenge. */
public final class SpiritRituals {
    /**
     * The index sets the star's point count to 5 + index, so the glyphs differ: AUCTIONEER gets 5
     * points and SIEGE_CANTOR gets 9.
     */
    public static final Spell AUCTIONEER = figure("call_auctioneer", 0);
    public static final Spell DEBT_COLLECTOR = figure("call_debt_collector", 1);
    public static final Spell THORNBOUND_DUELIST = figure("call_thornbound_duelist", 2);
    public static final Spell REDACTOR = figure("call_redactor", 3);
    public static final Spell SIEGE_CANTOR = figure("call_siege_cantor", 4);

    /**
     * Set by the first bootstrap so that later calls register no effect a second time.
     */
    private static boolean installed;

    public static List<Spell> all() {
        return List.of(AUCTIONEER, DEBT_COLLECTOR, THORNBOUND_DUELIST, REDACTOR, SIEGE_CANTOR);
    }

    /**
     * Draws two circles of radius 0.9 and 0.72. For each point it adds a spoke from radius .36 to
     * .64 and a chord on the .36 ring to the next point, then ends with a small chevron at the
     * centre. Index 0 gives 2 + 10 + 1 = 13 strokes.
     */
    private static Spell figure(String id, int index) {
        List<Stroke> strokes = new ArrayList<>();
        strokes.add(Stroke.circle(0, 0, 0.9f));
        strokes.add(Stroke.circle(0, 0, 0.72f));
        int points = 5 + index;
        for (int i = 0; i < points; i++) {
            // b is the next point's angle, so the chords close the inner polygon: with 5 points, i
            // = 4 joins 288° back to 360°, the first point.
            double a = Math.PI * 2 * i / points;
            double b = a + Math.PI * 2 / points;
            float x = (float) Math.cos(a), y = (float) Math.sin(a);
            strokes.add(Stroke.polyline(x * .36f, y * .36f, x * .64f, y * .64f));
            strokes.add(Stroke.polyline(x * .36f, y * .36f, (float) Math.cos(b) * .36f, (float) Math.sin(b) * .36f));
        }
        strokes.add(Stroke.polyline(-.15f, .12f, 0f, -.2f, .15f, .12f));
        // All five spells share the same bearing, verb and tempers, and differ only in id and
        // strokes.
        return ModSpells.register(id, ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
                List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN), strokes);
    }

    public static void bootstrap() {
        if (installed) return;
        installed = true;
        // Each supplier looks up its entity type on every placement rather than once at bootstrap.
        install(AUCTIONEER, () -> AuctioneerPreviewRegistration.BOSS.get());
        install(DEBT_COLLECTOR, () -> SuppliedSpiritRegistration.CREATURES.get(SuppliedSpiritKind.DEBT_COLLECTOR).get());
        install(THORNBOUND_DUELIST, () -> SuppliedSpiritRegistration.CREATURES.get(SuppliedSpiritKind.THORNBOUND_DUELIST).get());
        install(REDACTOR, () -> SuppliedSpiritRegistration.CREATURES.get(SuppliedSpiritKind.REDACTOR).get());
        install(SIEGE_CANTOR, () -> SuppliedSpiritRegistration.CREATURES.get(SuppliedSpiritKind.SIEGE_CANTOR).get());
    }

    private static void install(Spell spell, Supplier<? extends EntityType<? extends Mob>> type) {
        SpellEffects.register(spell, new SpellEffects.Effect() {
            @Override public boolean ownsItsVerb() { return true; }

            @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                // The call does nothing, silently, for a non-ServerPlayer caster or on Peaceful
                // difficulty.
                if (!(caster instanceof ServerPlayer player) || level.m_46791_() == Difficulty.PEACEFUL) return;
                var pos = BlockPos.m_274446_(at);
                // It also stops silently when the position fails m_46805_ or the world-border
                // check, or lies more than 4096 from the player by m_82557_.
                if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                        || at.m_82557_(player.m_20182_()) > 4096) return;
                // m_20615_ may return null, in which case the call ends quietly.
                var mob = type.get().m_20615_(level);
                if (mob == null) return;
                mob.m_7678_(at.f_82479_, at.f_82480_ + .05, at.f_82481_, player.m_146908_() + 180, 0);
                // Fails when the mob lacks free space or the block below has no solid top face.
                // The mob was never added, so it is simply discarded.
                if (!level.m_45786_(mob) || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    player.m_213846_(Component.m_237113_("The call needs clear, solid ground for this spirit."));
                    return;
                }
                // The challenge is begun before spawning. If the add then fails, the mob is
                // reported to SpiritBonds.died so no challenge stays tied to an entity that never
                // joined the level.
                if (!SpiritBonds.beginChallenge(mob, player)) {
                    player.m_213846_(Component.m_237113_("You already have a challenge or bond with this spirit."));
                    return;
                }
                if (!level.m_7967_(mob)) {
                    SpiritBonds.died(mob);
                    return;
                }
                player.m_213846_(Component.m_237113_("The spirit answers your challenge. Defeat it yourself to earn the choice of a pact."));
            }
        });
    }
}
