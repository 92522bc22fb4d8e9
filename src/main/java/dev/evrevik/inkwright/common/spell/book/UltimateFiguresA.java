/*
 * Registers five ultimate spells and connects each one to a small effect adapter. Each spell has a
 * glyph bearing, a verb, a temper list and a drawn figure built from circles, arcs and polylines.
 * The adapter passes the placed mark, and for Chainstep also the struck targets, on to that
 * figure's handler class. The spell fields are static finals, so the first use of this class runs
 * all five ModSpells.register calls, in declaration order, before any method body runs. install()
 * then binds the effects, declares each figure ultimate, hooks Far Eye's cast watch and attaches
 * the reading formatters. forgetAll() clears only the handlers' live state and undoes none of
 * those bindings.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.ultimate.Chainstep;
import dev.evrevik.inkwright.common.spell.ultimate.ElsewhereGate;
import dev.evrevik.inkwright.common.spell.ultimate.FarEye;
import dev.evrevik.inkwright.common.spell.ultimate.FoldedRoom;
import dev.evrevik.inkwright.common.spell.ultimate.GreatRemoval;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The spell-side half of five ultimate figures. Each named figure maps to a real spell, its
 *  {@link SpellEffects} effect is installed, and it is declared ultimate at install. Every effect
 *  here {@link SpellEffects.Effect#ownsItsVerb() owns its verb} and hands the release to its own
 *  ultimate handler. */
public final class UltimateFiguresA {
  /**
   * The class cannot be instantiated. Everything goes through the static spell constants and the
   * three static methods, so any first static access is what registers the five spells with
   * ModSpells.
   */
  private UltimateFiguresA() {}

  // ── The five figure spells ─────────────────────────────────────────────────

  /** Great Removal — released at the placed mark. */
  public static final Spell GREAT_REMOVAL = ModSpells.register("great_removal",
      ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
      List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
      List.of(
          Stroke.circle(-0.55F, 0.58F, 0.34F),
          Stroke.circle(0.62F, 0.62F, 0.22F),
          Stroke.circle(0.62F, 0.62F, 0.07F),
          Stroke.polyline(-0.55F, 0.36F, -0.43F, -0.05F, -0.32F, -0.37F, -0.2F, -0.59F,
              -0.08F, -0.72F, 0.03F, -0.76F, 0.15F, -0.71F, 0.27F, -0.56F, 0.39F, -0.32F,
              0.5F, 0.01F, 0.62F, 0.44F),
          Stroke.polyline(-0.55F, 0.43F, -0.43F, 0.02F, -0.32F, -0.3F, -0.2F, -0.52F,
              -0.08F, -0.65F, 0.03F, -0.69F, 0.15F, -0.64F, 0.27F, -0.49F, 0.39F, -0.25F,
              0.5F, 0.08F, 0.62F, 0.51F),
          Stroke.polyline(-0.55F, 0.5F, -0.43F, 0.09F, -0.32F, -0.23F, -0.2F, -0.45F,
              -0.08F, -0.58F, 0.03F, -0.62F, 0.15F, -0.57F, 0.27F, -0.42F, 0.39F, -0.18F,
              0.5F, 0.15F, 0.62F, 0.58F),
          Stroke.circle(-0.74F, 0.42F, 0.04F),
          Stroke.polyline(-0.74F, 0.46F, -0.74F, 0.6F),
          Stroke.polyline(-0.78F, 0.7F, -0.74F, 0.6F, -0.7F, 0.7F),
          Stroke.circle(-0.6F, 0.42F, 0.04F),
          Stroke.polyline(-0.6F, 0.46F, -0.6F, 0.6F),
          Stroke.polyline(-0.64F, 0.7F, -0.6F, 0.6F, -0.56F, 0.7F),
          Stroke.circle(-0.46F, 0.42F, 0.04F),
          Stroke.polyline(-0.46F, 0.46F, -0.46F, 0.6F),
          Stroke.polyline(-0.5F, 0.7F, -0.46F, 0.6F, -0.42F, 0.7F),
          Stroke.circle(-0.32F, 0.42F, 0.04F),
          Stroke.polyline(-0.32F, 0.46F, -0.32F, 0.6F),
          Stroke.polyline(-0.36F, 0.7F, -0.32F, 0.6F, -0.28F, 0.7F),
          Stroke.circle(0.5F, 0.44F, 0.04F),
          Stroke.polyline(0.5F, 0.48F, 0.5F, 0.6F),
          Stroke.circle(0.58F, 0.44F, 0.04F),
          Stroke.polyline(0.58F, 0.48F, 0.58F, 0.6F),
          Stroke.circle(0.66F, 0.44F, 0.04F),
          Stroke.polyline(0.66F, 0.48F, 0.66F, 0.6F),
          Stroke.circle(0.74F, 0.44F, 0.04F),
          Stroke.polyline(0.74F, 0.48F, 0.74F, 0.6F),
          Stroke.polyline(-0.3F, -0.2F, -0.33F, -0.06F),
          Stroke.polyline(-0.1F, -0.2F, -0.13F, -0.06F),
          Stroke.polyline(0.1F, -0.2F, 0.07F, -0.06F),
          Stroke.polyline(0.3F, -0.2F, 0.27F, -0.06F),
          Stroke.polyline(0.4F, -0.2F, 0.37F, -0.06F),
          Stroke.polyline(-0.4F, -0.2F, -0.43F, -0.06F),
          Stroke.circle(-0.3F, -0.47F, 0.04F),
          Stroke.circle(0.02F, -0.66F, 0.04F),
          Stroke.circle(0.33F, -0.48F, 0.04F),
          Stroke.polyline(0.5F, 0.24F, 0.6F, 0.36F),
          Stroke.polyline(0.7F, 0.24F, 0.62F, 0.36F),
          Stroke.polyline(-0.86F, 0.94F, -0.76F, 0.84F),
          Stroke.polyline(-0.72F, 0.94F, -0.62F, 0.84F),
          Stroke.polyline(-0.58F, 0.94F, -0.48F, 0.84F),
          Stroke.polyline(-0.44F, 0.94F, -0.34F, 0.84F),
          Stroke.polyline(-0.3F, 0.94F, -0.2F, 0.84F),
          Stroke.polyline(0.42F, 0.94F, 0.52F, 0.84F),
          Stroke.polyline(0.54F, 0.94F, 0.64F, 0.84F),
          Stroke.polyline(0.66F, 0.94F, 0.76F, 0.84F),
          Stroke.polyline(0.78F, 0.94F, 0.88F, 0.84F),
          Stroke.polyline(0.37F, 0.53F, 0.28F, 0.5F),
          Stroke.polyline(0.53F, 0.37F, 0.5F, 0.28F),
          Stroke.polyline(0.71F, 0.37F, 0.74F, 0.28F),
          Stroke.polyline(0.87F, 0.53F, 0.96F, 0.5F)));

  /** Folded Room — opened at the placed mark. */
  public static final Spell FOLDED_ROOM = ModSpells.register("folded_room",
      ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD,
      List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
      List.of(
          Stroke.polyline(-0.95F, -0.85F, 0.95F, -0.85F, 0.95F, 0.85F, -0.95F, 0.85F, -0.95F, -0.85F),
          Stroke.polyline(-0.95F, -0.5F, -0.32F, -0.5F),
          Stroke.polyline(0.32F, -0.5F, 0.95F, -0.5F),
          Stroke.polyline(-0.95F, -0.15F, -0.32F, -0.15F),
          Stroke.polyline(0.32F, -0.15F, 0.95F, -0.15F),
          Stroke.polyline(-0.95F, 0.2F, -0.32F, 0.2F),
          Stroke.polyline(0.32F, 0.2F, 0.95F, 0.2F),
          Stroke.polyline(-0.95F, 0.55F, -0.32F, 0.55F),
          Stroke.polyline(0.32F, 0.55F, 0.95F, 0.55F),
          Stroke.polyline(-0.7F, -0.85F, -0.7F, -0.5F),
          Stroke.polyline(-0.5F, -0.5F, -0.5F, -0.15F),
          Stroke.polyline(-0.75F, -0.15F, -0.75F, 0.2F),
          Stroke.polyline(-0.55F, 0.2F, -0.55F, 0.55F),
          Stroke.polyline(0.62F, -0.85F, 0.62F, -0.5F),
          Stroke.polyline(0.48F, -0.5F, 0.48F, -0.15F),
          Stroke.polyline(0.7F, -0.15F, 0.7F, 0.2F),
          Stroke.polyline(0.55F, 0.2F, 0.55F, 0.55F),
          Stroke.polyline(-0.32F, 0.85F, -0.32F, -0.65F, 0.32F, -0.65F, 0.32F, 0.85F),
          Stroke.polyline(-0.14F, -0.3F, 0.14F, -0.3F, 0.14F, 0.4F, -0.14F, 0.4F, -0.14F, -0.3F),
          Stroke.polyline(-0.32F, -0.65F, -0.14F, -0.3F),
          Stroke.polyline(0.32F, -0.65F, 0.14F, -0.3F),
          Stroke.polyline(-0.32F, 0.85F, -0.14F, 0.4F),
          Stroke.polyline(0.32F, 0.85F, 0.14F, 0.4F),
          Stroke.polyline(-0.28F, 0.74F, 0.28F, 0.74F),
          Stroke.polyline(-0.23F, 0.62F, 0.23F, 0.62F),
          Stroke.polyline(-0.18F, 0.51F, 0.18F, 0.51F),
          Stroke.polyline(-0.3F, 0.85F, -0.12F, 0.4F),
          Stroke.polyline(0.0F, 0.85F, 0.0F, 0.4F),
          Stroke.polyline(0.3F, 0.85F, 0.12F, 0.4F),
          Stroke.polyline(-0.1F, -0.15F, 0.1F, -0.15F),
          Stroke.polyline(-0.1F, 0.0F, 0.1F, 0.0F),
          Stroke.polyline(-0.1F, 0.15F, 0.1F, 0.15F),
          Stroke.polyline(0.32F, -0.65F, 0.62F, -0.78F, 0.7F, 0.7F, 0.32F, 0.85F),
          Stroke.arc(0.86F, 0.02F, 0.22F, 140.0F, 80.0F),
          Stroke.polyline(0.36F, -0.6F, 0.64F, -0.72F),
          Stroke.polyline(0.38F, -0.45F, 0.62F, -0.51F),
          Stroke.polyline(0.38F, -0.2F, 0.62F, -0.26F),
          Stroke.polyline(0.38F, 0.05F, 0.62F, -0.01F),
          Stroke.polyline(0.38F, 0.3F, 0.62F, 0.24F),
          Stroke.polyline(0.38F, 0.55F, 0.62F, 0.49F),
          Stroke.polyline(0.28F, -0.45F, 0.36F, -0.45F),
          Stroke.polyline(0.28F, 0.05F, 0.36F, 0.05F),
          Stroke.polyline(0.28F, 0.55F, 0.36F, 0.55F),
          Stroke.circle(-0.02F, 0.1F, 0.05F),
          Stroke.polyline(-0.02F, 0.15F, -0.02F, 0.38F),
          Stroke.polyline(-0.08F, 0.5F, -0.02F, 0.38F, 0.05F, 0.48F),
          Stroke.polyline(-0.2F, -0.45F, -0.4F, -0.75F),
          Stroke.polyline(0.2F, -0.45F, 0.4F, -0.75F),
          Stroke.polyline(-0.24F, -0.5F, -0.3F, -0.8F),
          Stroke.polyline(0.24F, -0.5F, 0.3F, -0.8F),
          Stroke.polyline(-0.4F, 0.85F, 0.4F, 0.85F)));

  /** Elsewhere Gate — released at the placed mark. */
  public static final Spell ELSEWHERE_GATE = ModSpells.register("elsewhere_gate",
      ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
      List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_EXTEND,
              ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
      List.of(
          Stroke.circle(-0.2F, -0.05F, 0.62F),
          Stroke.circle(-0.2F, -0.05F, 0.5F),
          Stroke.polyline(0.32F, -0.05F, 0.4F, -0.05F),
          Stroke.polyline(0.28F, 0.15F, 0.35F, 0.18F),
          Stroke.polyline(0.17F, 0.32F, 0.22F, 0.37F),
          Stroke.polyline(-0.0F, 0.43F, 0.03F, 0.5F),
          Stroke.polyline(-0.2F, 0.47F, -0.2F, 0.55F),
          Stroke.polyline(-0.4F, 0.43F, -0.43F, 0.5F),
          Stroke.polyline(-0.57F, 0.32F, -0.62F, 0.37F),
          Stroke.polyline(-0.68F, 0.15F, -0.75F, 0.18F),
          Stroke.polyline(-0.72F, -0.05F, -0.8F, -0.05F),
          Stroke.polyline(-0.68F, -0.25F, -0.75F, -0.28F),
          Stroke.polyline(-0.57F, -0.42F, -0.62F, -0.47F),
          Stroke.polyline(-0.4F, -0.53F, -0.43F, -0.6F),
          Stroke.polyline(-0.2F, -0.57F, -0.2F, -0.65F),
          Stroke.polyline(-0.0F, -0.53F, 0.03F, -0.6F),
          Stroke.polyline(0.17F, -0.42F, 0.22F, -0.47F),
          Stroke.polyline(0.28F, -0.25F, 0.35F, -0.28F),
          Stroke.polyline(-0.66F, 0.15F, 0.26F, 0.15F),
          Stroke.polyline(-0.62F, 0.15F, -0.4F, -0.1F, -0.22F, 0.05F, 0.0F, -0.2F, 0.22F, 0.15F),
          Stroke.polyline(-0.42F, 0.4F, -0.42F, 0.18F),
          Stroke.circle(-0.42F, 0.1F, 0.09F),
          Stroke.circle(0.05F, -0.34F, 0.07F),
          Stroke.polyline(-0.04F, -0.37F, -0.1F, -0.39F),
          Stroke.polyline(0.05F, -0.44F, 0.05F, -0.5F),
          Stroke.polyline(0.14F, -0.37F, 0.2F, -0.39F),
          Stroke.polyline(0.45F, -0.3F, 0.62F, -0.33F, 0.78F, -0.28F),
          Stroke.polyline(0.45F, -0.15F, 0.62F, -0.18F, 0.78F, -0.13F),
          Stroke.polyline(0.45F, 0.0F, 0.62F, -0.03F, 0.78F, 0.02F),
          Stroke.polyline(0.45F, 0.15F, 0.62F, 0.12F, 0.78F, 0.17F),
          Stroke.polyline(0.45F, 0.3F, 0.62F, 0.27F, 0.78F, 0.32F),
          Stroke.polyline(0.45F, 0.45F, 0.62F, 0.42F, 0.78F, 0.47F),
          Stroke.circle(0.62F, -0.42F, 0.03F),
          Stroke.circle(0.84F, -0.2F, 0.03F),
          Stroke.circle(0.7F, 0.3F, 0.03F),
          Stroke.circle(0.9F, 0.5F, 0.03F),
          Stroke.polyline(-0.96F, 0.62F, 0.96F, 0.62F),
          Stroke.polyline(-0.9F, 0.62F, -0.98F, 0.74F),
          Stroke.polyline(-0.74F, 0.62F, -0.82F, 0.74F),
          Stroke.polyline(-0.58F, 0.62F, -0.66F, 0.74F),
          Stroke.polyline(0.18F, 0.62F, 0.1F, 0.74F),
          Stroke.polyline(0.34F, 0.62F, 0.26F, 0.74F),
          Stroke.polyline(0.5F, 0.62F, 0.42F, 0.74F),
          Stroke.circle(0.8F, 0.8F, 0.1F),
          Stroke.polyline(0.74F, 0.92F, 0.7F, 0.98F),
          Stroke.polyline(0.86F, 0.92F, 0.9F, 0.98F),
          Stroke.polyline(0.0F, 0.8F, 0.08F, 0.8F),
          Stroke.polyline(0.16F, 0.8F, 0.24F, 0.8F),
          Stroke.polyline(0.32F, 0.8F, 0.4F, 0.8F),
          Stroke.polyline(0.48F, 0.8F, 0.56F, 0.8F),
          Stroke.polyline(-0.34F, 0.66F, -0.28F, 0.7F),
          Stroke.polyline(-0.14F, 0.66F, -0.08F, 0.7F)));

  /** Far Eye — a bearing-self figure; the caster sends the eye out. */
  public static final Spell FAR_EYE = ModSpells.register("far_eye",
      ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
      List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND,
              ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN, ModGlyphs.TEMPER_CHAIN),
      List.of(
          Stroke.circle(-0.82F, 0.22F, 0.06F),
          Stroke.polyline(-0.82F, 0.28F, -0.82F, 0.52F),
          Stroke.polyline(-0.92F, 0.36F, -0.82F, 0.32F, -0.72F, 0.36F),
          Stroke.polyline(-0.88F, 0.7F, -0.82F, 0.52F, -0.76F, 0.7F),
          Stroke.polyline(-0.85F, 0.21F, -0.84F, 0.21F),
          Stroke.polyline(-0.8F, 0.21F, -0.79F, 0.21F),
          Stroke.circle(-0.82F, 0.72F, 0.14F),
          Stroke.polyline(-0.7F, 0.18F, -0.65F, 0.17F),
          Stroke.polyline(-0.6F, 0.15F, -0.55F, 0.14F),
          Stroke.polyline(-0.5F, 0.13F, -0.45F, 0.12F),
          Stroke.polyline(-0.4F, 0.1F, -0.35F, 0.09F),
          Stroke.polyline(-0.3F, 0.08F, -0.25F, 0.07F),
          Stroke.polyline(-0.2F, 0.05F, -0.15F, 0.04F),
          Stroke.polyline(-0.1F, 0.03F, -0.05F, 0.02F),
          Stroke.polyline(0.0F, 0.0F, 0.05F, -0.01F),
          Stroke.polyline(0.1F, -0.02F, 0.15F, -0.03F),
          Stroke.polyline(0.2F, -0.05F, 0.25F, -0.06F),
          Stroke.polyline(-0.96F, 0.78F, 0.96F, 0.78F),
          Stroke.polyline(-0.6F, 0.78F, -0.35F, 0.55F, -0.1F, 0.78F),
          Stroke.polyline(-0.05F, 0.78F, 0.2F, 0.5F, 0.45F, 0.78F),
          Stroke.polyline(-0.35F, 0.55F, -0.35F, 0.45F),
          Stroke.polyline(0.2F, 0.5F, 0.2F, 0.4F),
          Stroke.polyline(0.3F, 0.62F, 0.3F, 0.52F),
          Stroke.arc(0.6F, 0.1F, 0.42F, 225.0F, 90.0F),
          Stroke.arc(0.6F, -0.5F, 0.42F, 45.0F, 90.0F),
          Stroke.circle(0.6F, -0.2F, 0.14F),
          Stroke.circle(0.6F, -0.2F, 0.05F),
          Stroke.polyline(0.22F, -0.08F, 0.15F, -0.11F),
          Stroke.polyline(0.28F, -0.17F, 0.21F, -0.22F),
          Stroke.polyline(0.35F, -0.24F, 0.31F, -0.3F),
          Stroke.polyline(0.45F, -0.29F, 0.42F, -0.37F),
          Stroke.polyline(0.55F, -0.32F, 0.54F, -0.4F),
          Stroke.polyline(0.65F, -0.32F, 0.67F, -0.4F),
          Stroke.polyline(0.76F, -0.29F, 0.79F, -0.36F),
          Stroke.polyline(0.85F, -0.24F, 0.9F, -0.3F),
          Stroke.polyline(0.93F, -0.16F, 0.99F, -0.21F),
          Stroke.polyline(0.98F, -0.07F, 1.05F, -0.11F),
          Stroke.polyline(0.43F, 0.16F, 0.37F, 0.19F),
          Stroke.polyline(0.77F, 0.16F, 0.83F, 0.19F),
          Stroke.polyline(0.6F, 0.26F, 0.6F, 0.32F),
          Stroke.polyline(0.5F, 0.23F, 0.47F, 0.29F),
          Stroke.polyline(0.7F, 0.23F, 0.73F, 0.29F),
          Stroke.polyline(0.8F, 0.06F, 0.86F, 0.06F),
          Stroke.circle(0.6F, 0.6F, 0.12F),
          Stroke.polyline(0.6F, 0.6F, 0.72F, 0.6F),
          Stroke.polyline(0.6F, 0.6F, 0.6F, 0.72F),
          Stroke.polyline(0.6F, 0.6F, 0.48F, 0.6F),
          Stroke.polyline(0.6F, 0.6F, 0.6F, 0.48F),
          Stroke.polyline(0.6F, 0.12F, 0.6F, 0.18F),
          Stroke.polyline(0.6F, 0.24F, 0.6F, 0.3F),
          Stroke.polyline(0.6F, 0.36F, 0.6F, 0.42F),
          Stroke.polyline(0.67F, -0.09F, 0.68F, -0.03F),
          Stroke.polyline(0.53F, -0.09F, 0.52F, -0.03F)));

  /** Chainstep — begun at the placed mark, and told of the targets it strikes. */
  public static final Spell CHAINSTEP = ModSpells.register("chainstep",
      ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER,
      List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT,
              ModGlyphs.TEMPER_CHAIN),
      List.of(
          Stroke.polyline(-0.36F, -0.76F, -0.24F, -0.64F),
          Stroke.polyline(-0.36F, -0.64F, -0.24F, -0.76F),
          Stroke.polyline(0.04F, -0.61F, 0.16F, -0.49F),
          Stroke.polyline(0.04F, -0.49F, 0.16F, -0.61F),
          Stroke.polyline(0.39F, -0.81F, 0.51F, -0.69F),
          Stroke.polyline(0.39F, -0.69F, 0.51F, -0.81F),
          Stroke.polyline(0.64F, -0.41F, 0.76F, -0.29F),
          Stroke.polyline(0.64F, -0.29F, 0.76F, -0.41F),
          Stroke.polyline(0.39F, -0.06F, 0.51F, 0.06F),
          Stroke.polyline(0.39F, 0.06F, 0.51F, -0.06F),
          Stroke.polyline(0.74F, 0.24F, 0.86F, 0.36F),
          Stroke.polyline(0.74F, 0.36F, 0.86F, 0.24F),
          Stroke.polyline(0.29F, 0.39F, 0.41F, 0.51F),
          Stroke.polyline(0.29F, 0.51F, 0.41F, 0.39F),
          Stroke.polyline(-0.06F, 0.14F, 0.06F, 0.26F),
          Stroke.polyline(-0.06F, 0.26F, 0.06F, 0.14F),
          Stroke.polyline(-0.21F, -0.67F, -0.14F, -0.64F),
          Stroke.polyline(-0.06F, -0.61F, 0.01F, -0.58F),
          Stroke.polyline(0.18F, -0.59F, 0.24F, -0.63F),
          Stroke.polyline(0.31F, -0.67F, 0.37F, -0.71F),
          Stroke.polyline(0.51F, -0.66F, 0.55F, -0.59F),
          Stroke.polyline(0.6F, -0.51F, 0.65F, -0.44F),
          Stroke.polyline(0.65F, -0.27F, 0.6F, -0.21F),
          Stroke.polyline(0.55F, -0.14F, 0.51F, -0.08F),
          Stroke.polyline(0.53F, 0.07F, 0.59F, 0.12F),
          Stroke.polyline(0.66F, 0.18F, 0.72F, 0.23F),
          Stroke.polyline(0.7F, 0.33F, 0.62F, 0.36F),
          Stroke.polyline(0.53F, 0.39F, 0.45F, 0.42F),
          Stroke.polyline(0.27F, 0.4F, 0.21F, 0.35F),
          Stroke.polyline(0.14F, 0.3F, 0.08F, 0.26F),
          Stroke.polyline(-0.4F, -0.68F, -0.2F, -0.8F),
          Stroke.polyline(0.0F, -0.53F, 0.2F, -0.65F),
          Stroke.polyline(0.35F, -0.73F, 0.55F, -0.85F),
          Stroke.polyline(0.6F, -0.33F, 0.8F, -0.45F),
          Stroke.polyline(0.35F, 0.02F, 0.55F, -0.1F),
          Stroke.polyline(0.7F, 0.32F, 0.9F, 0.2F),
          Stroke.polyline(0.25F, 0.47F, 0.45F, 0.35F),
          Stroke.polyline(-0.1F, 0.22F, 0.1F, 0.1F),
          Stroke.circle(-0.7F, 0.3F, 0.06F),
          Stroke.polyline(-0.7F, 0.36F, -0.7F, 0.62F),
          Stroke.polyline(-0.78F, 0.82F, -0.7F, 0.62F, -0.62F, 0.82F),
          Stroke.polyline(-0.7F, 0.44F, -0.56F, 0.36F, -0.44F, 0.2F),
          Stroke.arc(-0.3F, 0.2F, 0.42F, 340.0F, 150.0F),
          Stroke.polyline(-0.62F, 0.3F, -0.7F, 0.2F),
          Stroke.polyline(-0.62F, 0.3F, -0.52F, 0.24F),
          Stroke.polyline(-0.95F, -0.2F, -0.8F, -0.4F, -0.88F, -0.4F, -0.72F, -0.62F),
          Stroke.circle(-0.1F, -0.85F, 0.03F),
          Stroke.circle(0.92F, -0.7F, 0.03F),
          Stroke.circle(0.95F, 0.05F, 0.03F),
          Stroke.circle(0.62F, 0.7F, 0.03F),
          Stroke.circle(-0.2F, 0.55F, 0.03F),
          Stroke.circle(0.2F, -0.2F, 0.03F),
          Stroke.circle(-0.55F, -0.75F, 0.03F),
          Stroke.circle(0.95F, 0.85F, 0.03F)));

  // ── Group, install, forget ─────────────────────────────────────────────────

  /** The spell-side ultimates registered here, in registration order. */
  public static List<Spell> group() {
    // Builds a new immutable list on every call, holding the five constants in declaration order.
    // The fields are always assigned by the time an outside caller gets here, because a static
    // call first completes class initialization. install() walks this list to declare ultimates,
    // so a figure added here is declared automatically. It still needs its own
    // SpellEffects.register line and its own formatter below.
    return List.of(GREAT_REMOVAL, FOLDED_ROOM, ELSEWHERE_GATE, FAR_EYE, CHAINSTEP);
  }

  /** Install the release: each effect into the behavior registry, each figure declared ultimate,
   *  the cast-watch hooked, and the observable formatters bound. */
  public static void install() {
    // Each figure gets a new adapter instance. The adapters have no fields, so they carry nothing
    // between casts, and all live state sits in the handler classes. The spells passed in are
    // already registered, because calling install() first forces the static field initializers to
    // run.
    SpellEffects.register(GREAT_REMOVAL, new Removal());
    // Folded Room is the only figure here with a touch bearing and the ward verb. Its adapter
    // sends placement to FoldedRoom.open, not to a release method.
    SpellEffects.register(FOLDED_ROOM, new Room());
    // Elsewhere Gate has the same sigil bearing and move verb as Great Removal. The two spells
    // differ only in their temper lists and strokes, so the adapter installed here is what sends
    // each one to its own handler.
    SpellEffects.register(ELSEWHERE_GATE, new Gate());
    // Far Eye is the self-bearing figure. Its adapter ignores the placed position and passes on
    // only the level and the caster.
    SpellEffects.register(FAR_EYE, new Eye());
    // Chainstep's adapter is the only one of the five that also overrides onTargets, so it
    // receives both the struck entities and the placement.
    SpellEffects.register(CHAINSTEP, new Step());
    // This runs after all five SpellEffects.register calls, so each figure's effect is already in
    // the registry before the figure is declared ultimate. Looping over group() keeps the declared
    // set identical to the list that group() returns to other callers.
    for (Spell figure : group()) Ultimates.declare(figure);
    // Far Eye is the only figure that gets a cast hook here, in addition to its placed effect. The
    // hook is added once per install() call, and forgetAll() below clears Far Eye's state without
    // removing the hook.
    FarEye.watchCasts();

    // Each formatter key is the same string id used in the matching ModSpells.register call above,
    // so renaming a spell means changing both places. The supplier takes no arguments and builds a
    // new array of fixed integers each time. The values therefore cannot reflect the caster, the
    // level or the tempers chosen for a cast.
    Reading.formatEffect("great_removal", () -> new Object[] {6, 24});
    // Folded Room supplies four values, against two for Great Removal. The array is an ordered
    // Object array, so swapping two entries changes which value Reading receives in which
    // position.
    Reading.formatEffect("folded_room", () -> new Object[] {16, 16, 8, 30});
    // Elsewhere Gate supplies a single value, the shortest array of the five. A one-element array
    // is still an array, so Reading gets the same shape of argument as for the others.
    Reading.formatEffect("elsewhere_gate", () -> new Object[] {20});
    // Far Eye's pair holds the largest constant in this block. Like the others, it is written here
    // directly and not computed.
    Reading.formatEffect("far_eye", () -> new Object[] {512, 60});
    // Chainstep supplies two values. This is the last binding, so this statement ends install()
    // and nothing here depends on the formatters being bound in any order.
    Reading.formatEffect("chainstep", () -> new Object[] {8, 16});
  }

  /** Drop every ultimate's live world-state. */
  public static void forgetAll() {
    // Delegates to each handler's own forgetAll, in the same order used in install(). No registry
    // is touched, so the spells, effects, ultimate declarations, cast watch and formatters all
    // stay in place after this call.
    GreatRemoval.forgetAll();
    FoldedRoom.forgetAll();
    ElsewhereGate.forgetAll();
    // Far Eye's live state is dropped here even though the cast watch hooked in install() stays in
    // place.
    FarEye.forgetAll();
    Chainstep.forgetAll();
  }

  // ── The five effects ───────────────────────────────────────────────────────

  private static final class Removal implements SpellEffects.Effect {
    /**
     * Always returns a constant true, without looking at any state. Every adapter in this block
     * answers the same way, so SpellEffects sees all five figures as owning their verbs.
     */
    @Override public boolean ownsItsVerb() { return true; }
    /**
     * Only onPlace is overridden here, so Great Removal reacts to its mark and not to a target
     * list.
     */
    @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
      // The level, caster and mark are passed on unchanged. Any check on the position or the
      // caster is left to GreatRemoval.release.
      GreatRemoval.release(level, caster, at);
    }
  }

  /**
   * Room is a stateless adapter for the Folded Room spell. It is built once in install() and then
   * shared by every cast of that figure.
   */
  private static final class Room implements SpellEffects.Effect {
    /**
     * Returns true, like the other four adapters.
     */
    @Override public boolean ownsItsVerb() { return true; }
    /**
     * The mark is the room's placement point, and it goes to the handler exactly as SpellEffects
     * supplies it.
     */
    @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
      // Calls open, not release. FoldedRoom decides what opening at this position does with the
      // level and caster.
      FoldedRoom.open(level, caster, at);
    }
  }

  /**
   * Gate is the stateless adapter for Elsewhere Gate. It cannot be told apart from Removal except
   * by the handler it calls.
   */
  private static final class Gate implements SpellEffects.Effect {
    /**
     * Returns true, like the other four adapters.
     */
    @Override public boolean ownsItsVerb() { return true; }
    @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
      // Passes the mark straight to ElsewhereGate.release. Because this handler differs from Great
      // Removal's, two figures that share a bearing and verb still behave differently.
      ElsewhereGate.release(level, caster, at);
    }
  }

  /**
   * Eye is the stateless adapter for Far Eye. Its handler is the only one that is also hooked to
   * casts in install().
   */
  private static final class Eye implements SpellEffects.Effect {
    /**
     * Returns true, like the other four adapters.
     */
    @Override public boolean ownsItsVerb() { return true; }
    /**
     * The at argument is received but never used.
     */
    @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
      // Only the level and caster are passed on, so where the mark lands plays no part in this
      // figure. This matches its self bearing: the eye goes out from the caster.
      FarEye.send(level, caster);
    }
  }

  /**
   * Step is the one adapter with two entry points into its handler. It imposes no order between
   * onTargets and onPlace, so whichever one SpellEffects calls first reaches Chainstep first.
   */
  private static final class Step implements SpellEffects.Effect {
    /**
     * Returns true, like the other four adapters.
     */
    @Override public boolean ownsItsVerb() { return true; }
    /**
     * Handles the struck-entity callback, which none of the other four adapters override.
     */
    @Override public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
      // The caster and the targets list are passed on as given, without the level, so
      // Chainstep.struck has no level argument to act in.
      Chainstep.struck(caster, targets);
    }
    /**
     * Handles the placement callback for Chainstep, alongside onTargets above.
     */
    @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
      // Calls begin, not release: Chainstep starts at the mark. The level and caster are passed
      // along so the handler can act in the world where the mark was placed.
      Chainstep.begin(level, caster, at);
    }
  }
}
