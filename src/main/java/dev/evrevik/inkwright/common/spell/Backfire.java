/*
 * Holds one static backfire chance shared by all callers. arm computes it from a caster's
 * accuracy, strain and mastery, and rolls spends it against the level's random source. Every armed
 * call to rolls disarms, so each arm covers a single roll.
 */
package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.strain.Strain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class Backfire {
    private static final float CLEAN = 0.85F;
    private static final float WORST = 0.35F;
    private static final float STRAIN_WORSENS = 1.0F;
    private static final float MASTERY_STEADIES = 0.6F;
    private static final float CEILING = 0.45F;

    private static float chance;
    private static boolean armed;

    private Backfire() {
    }

    public static void arm(Player caster, Spell spell, float accuracy) {
        // span is 0 at accuracy 0.85 and 1 at 0.30. For example, accuracy 0.6 gives 0.25 / 0.55 ≈
        // 0.45.
        float span = (CLEAN - accuracy) / 0.55F;
        float risk = Mth.m_14036_(span, 0.0F, 1.0F) * WORST;

        risk *= 1.0F + Strain.valueOf(caster) * STRAIN_WORSENS;
        risk *= 1.0F - Mastery.masteryOf(caster, spell) * MASTERY_STEADIES;

        chance = Mth.m_14036_(risk, 0.0F, CEILING);
        armed = true;
    }

    public static void disarm() {
        chance = 0.0F;
        armed = false;
    }

    public static boolean rolls(ServerLevel level, Player caster) {
        if (!armed) {
            return false;
        }
        // Copied before disarm, which zeroes chance.
        float rolled = chance;
        disarm();
        return rolled > 0.0F && level.m_213780_().m_188501_() < rolled;
    }

    public static float chance() {
        return armed ? chance : 0.0F;
    }

    public static void armCertain() {
        chance = 1.0F;
        armed = true;
    }
}
