/*
 * Defines the Hephaestus Forge spell and its placement effect. The static FORGE field registers
 * the spell through ModSpells with two glyph constants, an empty list and the stroke figure.
 * install() must run before casting does anything, because it binds the effect through
 * SpellEffects. When the effect's onPlace runs, it picks a spot ahead of the caster and checks it.
 * If the spot passes, it places the HephaestusContent anvil, plays a sound and runs two Sfx
 * effects tagged with FORGE_HEAT.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Hephaestus Forge, as a spell: a Sigil + Kindle glyph drawn as a forge seen from the side,
 * whose casting places a Hephaestus anvil on solid ground in front of the caster.
 */
public final class HephaestusSpell {
    /**
     * Passed as the last argument to both Sfx calls in onPlace.
     */
    public static final int FORGE_HEAT = -278_500;

    /**
     * The stroke points lie between -0.9 and 0.9 horizontally and between -0.8 and 0.65
     * vertically.
     */
    public static final Spell FORGE = ModSpells.register(
            "hephaestus_forge",
            ModGlyphs.BEARING_SIGIL,
            ModGlyphs.VERB_KINDLE,
            List.of(),
            List.of(
                    // The hearth.
                    Stroke.polyline(-0.9f, -0.15f, 0.9f, -0.15f, 0.65f, 0.12f, -0.55f, 0.12f, -0.9f, -0.15f),
                    // The chimney, rising from the hearth's rim.
                    Stroke.polyline(-0.3f, 0.12f, -0.2f, 0.5f, -0.6f, 0.65f, 0.6f, 0.65f, 0.2f, 0.5f, 0.3f, 0.12f),
                    // The anvil.
                    Stroke.polyline(-0.25f, -0.8f, 0.35f, -0.8f, 0.35f, -0.56f, -0.25f, -0.56f, -0.25f, -0.8f),
                    Stroke.polyline(0.04f, -0.56f, 0.04f, -0.26f),
                    Stroke.arc(0f, 0.14f, 0.85f, 0f, 180f),
                    // The sparks: four short strokes.
                    Stroke.polyline(-0.7f, -0.65f, -0.58f, -0.4f),
                    Stroke.polyline(0.7f, -0.65f, 0.58f, -0.4f),
                    Stroke.polyline(-0.4f, 0.3f, -0.52f, 0.38f),
                    Stroke.polyline(0.4f, 0.3f, 0.52f, 0.38f)
            ));

    public static void install() {
        SpellEffects.register(FORGE, new SpellEffects.Effect() {
            @Override public boolean ownsItsVerb() { return true; }
            @Override
            public boolean bodyIsItsFigure() {
                return true;
            }

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                // Two blocks out along the caster's horizontal gaze
                Vec3 ahead = caster.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2);
                BlockPos pos = BlockPos.m_274446_(at.m_82549_(ahead));
                // If the first spot fails the same state test used below, the target moves up one
                // block, and that single retry is the only one.
                if (!level.m_8055_(pos).m_247087_()) pos = pos.m_7494_();
                // The distance is compared squared: 100 is ten blocks squared, which matches the
                // message. Failing any one of the six checks sends the message and places nothing.
                if (caster.m_20238_(Vec3.m_82512_(pos)) > 100
                        || !level.m_6857_().m_61937_(pos)
                        || !level.m_7966_(caster, pos)
                        || !caster.m_36204_(pos, Direction.UP, caster.m_21205_())
                        || !level.m_8055_(pos).m_247087_()
                        || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    caster.m_5661_(Component.m_237113_("The forge needs clear space on solid ground within ten blocks."), true);
                    return;
                }

                // The anvil goes in with its default state, and the sound and effects follow only
                // once it is placed.
                level.m_46597_(pos, HephaestusContent.ANVIL.get().m_49966_());
                level.m_5594_(null, pos, SoundEvents.f_11669_, SoundSource.BLOCKS, 1f, .65f);
                // Try-with-resources closes the Sfx scope even if one of the effects throws.
                try (var sfx = Sfx.as(FORGE)) {
                    Vec3 anvil = Vec3.m_82539_(pos);
                    Sfx.shockwave(level, anvil.m_82520_(0, .05, 0), 1.3, FORGE_HEAT);
                    Sfx.fractureInAir(level, anvil.m_82520_(0, 1.0, 0), .8, FORGE_HEAT);
                }
            }
        });
    }
}
