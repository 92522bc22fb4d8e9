package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.crest.CarveCost;
import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.CastAttempt;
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
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A needle for rehearsing a carving: it opens the carving panel, and
 * the figure drawn there is recognised and priced instead of carved.
 * Each rehearsal consumes one ink and one point of durability.
 */
public class BluntNeedleItem extends Item {

    public BluntNeedleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only works from the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(held);
        }
        if (!level.f_46443_ && player instanceof ServerPlayer wright) {
            // Uninitiated players are refused before the panel opens.
            if (!Initiation.isInitiated(wright)) {
                Initiation.sayRefusal(wright);
                return InteractionResultHolder.m_19100_(held);
            }
            InkwrightNetwork.openCarving(wright, 3,
                    CarveCost.bestCase(null));
        }
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    /**
     * Recognises a copied figure, reads its rune marks, and reports the
     * price of carving it. Consumes ink and a point of durability to
     * measure.
     *
     * @return true when the needle was in hand at all.
     */
    public static boolean rehearse(ServerPlayer wright, List<Stroke> figure, List<List<Stroke>> marks) {
        // Returns false, with nothing spent, unless m_21205_ holds the blunt needle.
        if (!wright.m_21205_().m_150930_(ImplementItems.BLUNT_NEEDLE.get())) {
            return false;
        }
        // A null or empty figure counts as abandoned and costs neither ink nor durability.
        if (figure == null || figure.isEmpty()) {
            say(wright, "message.inkwright.carve.abandoned", ChatFormatting.GRAY);
            return true;
        }

        int inkSlot = CastAttempt.findInk(wright);
        if (inkSlot < 0) {
            say(wright, "message.inkwright.no_ink", ChatFormatting.GRAY);
            return true;
        }

        // Ink and durability are spent before recognition, so unrecognised, ambiguous and short
        // figures still cost both. The callback runs if this point of durability breaks the
        // needle.
        wright.m_150109_().m_8020_(inkSlot).m_41774_(1);
        wright.m_21205_().m_41622_(1, wright,
                broken -> broken.m_21190_(InteractionHand.MAIN_HAND));

        // The first match is against the player's own known spells only.
        Recognition.Match<Spell> match = Recognition.identify(figure, KnownSpells.vocabularyOf(wright));
        if (!match.recognised()) {
            // A real figure the player has not learned yet is named as
            // such, rather than reported as a failed drawing.
            Recognition.Match<Spell> anything = Recognition.identify(figure, ModSpells.vocabulary());
            if (anything.recognised()) {
                wright.m_5661_(Component.m_237110_("message.inkwright.figure.unlearned",
                                Component.m_237115_(anything.subject().translationKey()))
                        .m_130940_(ChatFormatting.GOLD), false);
            } else {
                say(wright, "message.inkwright.rehearse.failed", ChatFormatting.DARK_RED);
            }
            return true;
        }
        if (!match.confident()) {
            // Too close to call between spells.
            say(wright, "message.inkwright.figure.ambiguous", ChatFormatting.GOLD);
            return true;
        }
        Spell spell = match.subject();
        float accuracy = match.score().accuracy();
        // The 0.6 floor is reported as a percentage. An accuracy of 0.55 shows as 55 against 60.
        if (accuracy < 0.6F) {
            // Recognised, but too far from the form to be priced.
            wright.m_5661_(Component.m_237110_("message.inkwright.rehearse.short",
                            Math.round(accuracy * 100), Math.round(0.6F * 100))
                    .m_130940_(ChatFormatting.DARK_RED), false);
            return true;
        }

        // Read the rune marks into amplifiers and price the resulting
        // diagram.
        List<Temper> amplifiers = new ArrayList<>();
        Map<Amplifier, List<Stroke>> vocabulary = Amplifier.vocabularyFor(wright);
        for (Recognition.Match<Amplifier> read : Recognition.readRunes(marks, vocabulary)) {
            Temper temper = read.subject().temper();
            // Runes whose amplifier has no temper are dropped without a message.
            if (temper != null) {
                amplifiers.add(temper);
            }
        }
        // The hint appears only when marks were drawn, none yielded a temper, and School.of
        // returns null.
        if (!marks.isEmpty() && amplifiers.isEmpty() && School.of(wright) == null) {
            // Runes were drawn but none answered: the player has no school.
            say(wright, "message.inkwright.amplifier.unschooled", ChatFormatting.GRAY);
        }
        Diagram diagram = spell.toDiagram(amplifiers);
        int cost = CarveCost.price(diagram, accuracy);
        wright.m_9236_().m_5594_(null, wright.m_20183_(),
                SoundEvents.f_11710_, SoundSource.PLAYERS, 0.7F, 1.2F);
        // The cost is shown halved, so a price of 7 reads 3.5.
        wright.m_5661_(Component.m_237110_("message.inkwright.rehearse.priced",
                        Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
                        Math.round(accuracy * 100), cost / 2f)
                .m_130940_(ChatFormatting.AQUA), false);
        // The price is reported even when it can't be afforded. This method neither carves nor
        // scars in either case.
        if (!CarveCost.canAfford(wright.m_21233_(), cost)) {
            say(wright, "message.inkwright.carve.no_room", ChatFormatting.DARK_RED);
        }
        return true;
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting style) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(style), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.blunt_needle.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.blunt_needle.cost").m_130940_(ChatFormatting.GRAY));
    }
}
