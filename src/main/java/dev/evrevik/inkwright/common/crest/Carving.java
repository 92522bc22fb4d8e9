package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.item.BluntNeedleItem;
import dev.evrevik.inkwright.common.item.OakGallInkItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Carving a crest: the server half of figuring a rune.
 *
 * <p>A recognised figure becomes a crest, paid for in the caster's own max health. Every number
 * that decides the carving is computed here, from what was written down.
 */
public final class Carving
{
  /** Damage taken when the figure slips. */
  private static final float SLIP_DAMAGE = 2f;

  /** Rune slots offered by the carving screen. */
  public static final int RUNE_SLOTS = 3;

  private static final int GLOW_TICKS = 100;

  private Carving()
  {
  }

  /** The client asks to work. We answer with what it costs at best, and open only if that is payable. */
  public static void begin(ServerPlayer player)
  {
    // With no diagram there are no tempers, and full accuracy gives BEST_COST. This is the lowest
    // possible price, so passing this check does not guarantee finish can afford the carving.
    int best = CarveCost.bestCase(null);

    if (!CarveCost.canAfford(player.m_21233_(), best))
    {
      say(player, "message.inkwright.carve.no_room", ChatFormatting.DARK_RED);
      return;
    }

    InkwrightNetwork.openCarving(player, RUNE_SLOTS, best);
  }

  /**
   * Works the figure. Checks everything server-side; the client is never trusted.
   *
   * <p>An oak gall in the offhand makes a gall crest, wears the needle twice as fast and is
   * consumed.
   */
  public static void finish(ServerPlayer player, List<Stroke> figure, List<List<Stroke>> marks)
  {
    // A blunt needle rehearses the figure instead of carving it.
    if (BluntNeedleItem.rehearse(player, figure, marks)) return;

    ItemStack needle = player.m_21205_();

    // Any item other than the crest needle ends the call silently.
    if (!needle.m_150930_(ModItems.CREST_NEEDLE.get())) return;
    if (figure == null || figure.isEmpty()) { say(player, "message.inkwright.carve.abandoned", ChatFormatting.GRAY); return; }

    ItemStack offhand = player.m_21206_();
    boolean gall = OakGallInkItem.isGall(offhand);

    // The needle wears before recognition, so failed, ambiguous and unlearned attempts still cost
    // durability, doubled with a gall. The gall itself is taken only on success.
    needle.m_41622_(gall ? 2 : 1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));

    Recognition.Match<Spell> match = Recognition.identify(figure, KnownSpells.vocabularyOf(player));

    // Slip damage applies whether or not the figure is recognised.
    if (match.score() != null && match.score().slipped())
    {
      // SLIP_DAMAGE of 2 is one heart.
      player.m_6469_(player.m_269291_().m_269264_(), SLIP_DAMAGE);
    }

    if (!match.recognised())
    {
      // A figure of a spell the player has not learned: say which one.
      Recognition.Match<Spell> anything = Recognition.identify(figure, ModSpells.vocabulary());
      // This second match only names the unlearned spell. No crest is made from it.
      if (anything.recognised())
      {
        player.m_5661_(Component.m_237110_("message.inkwright.figure.unlearned",
            Component.m_237115_(anything.subject().translationKey())).m_130940_(ChatFormatting.GOLD), false);
        return;
      }
      failed(player);
      return;
    }

    // Recognised, but too close to call between figures.
    if (!match.confident())
    {
      say(player, "message.inkwright.figure.ambiguous", ChatFormatting.GOLD);
      return;
    }

    Spell spell = match.subject();
    float accuracy = match.score().accuracy();
    // Recognised figures below MIN_ACCURACY fail here, where price would otherwise return 0.
    if (accuracy < CarveCost.MIN_ACCURACY)
    {
      failed(player);
      return;
    }

    // Amplifier runes, read from the extra marks.
    Map<Amplifier, List<Stroke>> vocabulary = Amplifier.vocabularyFor(player);
    List<Temper> amplifiers = new ArrayList<>();
    for (Recognition.Match<Amplifier> read : Recognition.readRunes(marks, vocabulary))
    {
      Temper temper = read.subject().temper();
      // Runes with no temper add nothing.
      if (temper != null) amplifiers.add(temper);
    }

    // Marks that gave no rune, from a player without a school.
    if (!marks.isEmpty() && amplifiers.isEmpty() && School.of(player) == null)
    {
      // This is only a notice; the carving goes on without amplifiers.
      say(player, "message.inkwright.amplifier.unschooled", ChatFormatting.GRAY);
    }

    Diagram diagram = spell.toDiagram(amplifiers);
    int cost = CarveCost.price(diagram, accuracy);

    // Check the final cost, not the best-case quote.
    if (!CarveCost.canAfford(player.m_21233_(), cost))
    {
      say(player, "message.inkwright.carve.no_room", ChatFormatting.DARK_RED);
      return;
    }

    Crests crests = player.getCapability(CrestCapability.CRESTS).orElse(null);
    // Without the capability nothing is carved, though the needle has already worn.
    if (crests == null) return;

    // The crest is added before applyHealthCost runs.
    crests.add(new Crest(diagram, accuracy, cost, gall));
    CrestEvents.applyHealthCost(player);

    if (gall)
    {
      // One gall, one crest.
      player.m_21206_().m_41774_(1);
      player.m_5661_(Component.m_237115_("message.inkwright.gall.cut")
          .m_130940_(ChatFormatting.DARK_PURPLE), false);
    }

    // The glow lasts GLOW_TICKS from the current game time.
    crests.light(player.m_9236_().m_46467_() + GLOW_TICKS);
    InkwrightNetwork.syncCrestGlow(player);

    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
        SoundSource.PLAYERS, 0.8f, 0.6f);

    double cx = player.m_20185_(), cy = player.m_20186_() + player.m_20206_() * 0.6, cz = player.m_20189_();
    player.m_284548_().m_8767_(new MoteOptions(0xFFE8DCC0, 0.9f, 0, 34, 4),
        cx, cy, cz, 5, 0.3, 0.35, 0.3, 0.015);
    player.m_284548_().m_8767_(new MoteOptions(0xFF8A857A, 0.85f, 2, 15, 5),
        cx, cy - 0.2, cz, 3, 0.2, 0.1, 0.2, 0.04);

    // Accuracy is shown as a percent, so 0.834 shows as 83. Cost is shown in hearts, so 7 shows as
    // 3.5.
    player.m_5661_(Component.m_237110_("message.inkwright.carve.taken",
        Math.round(accuracy * 100f), cost / 2f).m_130940_(ChatFormatting.GOLD), false);
  }

  private static void failed(ServerPlayer player)
  {
    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12018_,
      SoundSource.PLAYERS, 0.7f, 0.8f);
    say(player, "message.inkwright.carve.failed", ChatFormatting.DARK_RED);
  }

  private static void say(ServerPlayer player, String key, ChatFormatting style)
  {
    player.m_5661_(Component.m_237115_(key).m_130940_(style), true);
  }
}
