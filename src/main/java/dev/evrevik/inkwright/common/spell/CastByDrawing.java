package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.CountersignedSheetItem;
import dev.evrevik.inkwright.common.item.DeadWrightsStylusItem;
import dev.evrevik.inkwright.common.item.InscribedDiagramItem;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.item.TallyStickItem;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.book.OtherHands;
import dev.evrevik.inkwright.common.spell.book.PhysicFigures;
import dev.evrevik.inkwright.common.spell.book.ScrivenerFigures;
import dev.evrevik.inkwright.common.spell.route.Copying;
import dev.evrevik.inkwright.common.work.NinefoldFrameLaw;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The drawn route of a cast: read the figure, identify the spell from the caster's
 * vocabulary, read attached amplifier and proviso runes, and raise the spell with a
 * drawing waste that follows the accuracy of the drawing.
 */
public final class CastByDrawing {
    private CastByDrawing() {}

    public static void cast(ServerLevel level, ServerPlayer caster, ItemStack implement,
                            List<Stroke> figure, List<List<Stroke>> inner,
                            List<List<Stroke>> provisos) {
        // An armed copying act takes the figure instead of casting it.
        if (Copying.takeArmed(caster)) {
            Copying.copy(level, caster, implement, figure);
            return;
        }
        Reading read = read(level, caster, implement, figure);
        if (read == null) return;
        Spell spell = read.spell();

        // The Refusal: the figure breaks before it stands; the caster is told who refused
        // and the ink spills.
        UUID refuser = OtherHands.refuses(caster);
        // The refusal is checked before the Other Hand swap and before any accuracy change, so a
        // refused figure spills whatever it would have become.
        if (refuser != null) {
            ServerPlayer who = level.m_7654_().m_6846_().m_11259_(refuser);
            caster.m_5661_(Component.m_237110_("message.inkwright.refusal.came_apart",
                            who != null ? who.m_5446_()
                                    : Component.m_237115_("message.inkwright.refusal.somebody"))
                    .m_130940_(ChatFormatting.DARK_RED), false);
            try (Sfx.As as = Sfx.as(OtherHands.REFUSAL)) {
                Sfx.fracture(level, caster.m_20182_().m_82520_(0, 1.0, 0), 1.2, 0xFF383040);
            }
            spill(level, caster, 0xFF383040);
            return;
        }

        // The Other Hand: the bound figure draws another spell's shape.
        spell = OtherHands.swapped(caster, spell);

        float accuracy = read.accuracy();
        // The cord remembers the spell after any swap, and before its own steadying is checked.
        RulingCordItem.remember(caster, spell);
        boolean steadiedByCord = RulingCordItem.steadied(caster);
        if (steadiedByCord) accuracy = Math.max(accuracy, 0.65F);    // the cord lifts accuracy to at least 0.65
        // A Steady Hand spends itself to lift this one draw to true.
        if (PhysicFigures.spendSteadyHand(caster)) {
            steadiedByCord = true; // exempt from the practice record
            accuracy = 1.0F;
            say(caster, "message.inkwright.steady_hand.spent", ChatFormatting.AQUA);
        }
        // Correction braces this draw.
        if (OtherHands.corrects(caster)) {
            steadiedByCord = true; // exempt from the practice record
            accuracy = Math.max(accuracy, 0.65F);
            say(caster, "message.inkwright.correction.applied", ChatFormatting.GREEN);
        }
        // Shared Drawing: an apprentice's draw is exempt from the apprentice's own practice record.
        if (OtherHands.apprenticed(caster)) steadiedByCord = true;
        // The Scrivener's hand may hold this draw back, refuse it, or reshape it.
        if (!ScrivenerFigures.mayDraw(caster)) {
            // A held-back draw returns before the Scrivener's hand takes it.
            say(caster, "message.inkwright.slow_hand.not_yet", ChatFormatting.GRAY);
            return;
        }
        ScrivenerFigures.Hand slow = ScrivenerFigures.takes(caster, spell, accuracy, steadiedByCord);
        if (slow.refuse()) {
            say(caster, "message.inkwright.wasted_draw.lifted", ChatFormatting.GRAY);
            try (Sfx.As as = Sfx.as(ScrivenerFigures.WASTED_DRAW)) {
                Sfx.shockwave(level, caster.m_20182_(), 0.9, 0xFF8C8C90);
            }
            return;
        }
        // From here on the Scrivener's hand decides the spell, accuracy and exemption, so a cord,
        // Steady Hand or Correction set above can be undone by its guided flag.
        spell = slow.figure();
        accuracy = slow.accuracy();
        steadiedByCord = slow.guided();

        // Amplifier runes drawn inside the figure temper the cast.
        List<Amplifier> drawnAmplifiers = readAmplifiers(caster, inner);
        List<Temper> amplifiers = tempersOf(drawnAmplifiers);
        // Warns only when inner runes were drawn, none carried a temper, and the caster has no
        // school.
        if (!inner.isEmpty() && amplifiers.isEmpty() && School.of(caster) == null) {
            say(caster, "message.inkwright.amplifier.unschooled", ChatFormatting.GRAY);
        }

        // Proviso runes add end-states.
        List<Proviso> accepted = readProvisos(provisos);

        // A blank diagram in off-hand holds the result: copying makes a record, not a cast.
        ItemStack sheet = caster.m_21206_();
        // Copying to a diagram or sheet returns before waste and raising, so it records no
        // practice and wears no implement.
        if (sheet.m_150930_(ModItems.INSCRIBED_DIAGRAM.get()) && InscribedDiagramItem.isBlank(sheet)) {
            caster.m_21008_(InteractionHand.OFF_HAND,
                    InscribedDiagramItem.of(spell.toDiagram(amplifiers, accepted)));
            caster.m_5661_(Component.m_237110_(
                            "message.inkwright.diagram.copied",
                            Component.m_237115_(spell.translationKey())
                                    .m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.AQUA), true);
            return;
        }

        // A blank countersigned sheet in off-hand takes the drawn cast's seal: its
        // maker's name, the verb, the amplifiers and provisos, and the drawn accuracy.
        if (sheet.m_41720_() instanceof CountersignedSheetItem
                && CountersignedSheetItem.isBlank(sheet)) {
            // The sheet keeps the drawn amplifiers rather than their tempers, and the accuracy
            // after every adjustment above.
            caster.m_21008_(InteractionHand.OFF_HAND,
                    CountersignedSheetItem.countersign(
                            spell, drawnAmplifiers, accepted,
                            caster.m_36316_().getName(), caster.m_20148_(), accuracy));
            caster.m_5661_(Component.m_237110_(
                            "message.inkwright.countersigned.made",
                            Component.m_237115_(spell.translationKey())
                                    .m_130940_(ChatFormatting.GOLD),
                            Math.round(accuracy * 100))
                    .m_130940_(ChatFormatting.AQUA), true);
            return;
        }

        // Drawing waste, scaled by the Scrivener's hand.
        float waste = waste(caster, accuracy) * slow.waste();
        List<Temper> tempered = amplifiers;
        if (slow.amplify()) {
            // The extra temper goes into a copy, so only the raised diagram carries it.
            tempered = new ArrayList<>(amplifiers);
            if (ModGlyphs.TEMPER_AMPLIFY.get() instanceof Temper amp) tempered.add(amp);
        }
        CastAttempt.Result result = raise(level, caster, spell, spell.toDiagram(tempered, accepted),
                caster.m_20182_(), implement, waste, accuracy, null, slow.botch());
        // A botched result leaves before any message, practice record or wear on a borrowed
        // implement.
        if (result == CastAttempt.Result.BOTCHED) return;

        // Only a cast records the last drawn figure; a begun ceremony or awaited profile still
        // counts as practice.
        if (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN) {
            if (!steadiedByCord) recordPractice(caster, implement, spell, accuracy);
            LastDrawn.record(caster, spell, figure, accuracy);
        } else if (result == CastAttempt.Result.CEREMONY_BEGUN
                || result == CastAttempt.Result.PROFILE_AWAITED) {
            if (!steadiedByCord) recordPractice(caster, implement, spell, accuracy);
        }
        // Borrowed implements wear with every draw that pursues its end.
        if (DeadWrightsStylusItem.isBorrowed(implement)
                && (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN
                    || result == CastAttempt.Result.CEREMONY_BEGUN
                    || result == CastAttempt.Result.PROFILE_AWAITED)) {
            DeadWrightsStylusItem.wear(caster, implement);
        }

        String refusal = CastAttempt.message(result);
        // A result with a message stops here, except an overdrawn cast, which goes on to the cast
        // message as well.
        if (refusal != null) {
            say(caster, refusal, ChatFormatting.GRAY);
            if (result != CastAttempt.Result.CAST_OVERDRAWN) return;
        }
        caster.m_5661_(Component.m_237110_("message.inkwright.figure.cast",
                        Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
                        Math.round(accuracy * 100))
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** A drawn figure resolved to a verb and its accuracy. */
    public record Reading(Spell spell, float accuracy) {}

    /** Resolves a drawn figure to a verb, voicing its own refusals: a known but unlearned
     *  figure is named, an unreadable one is botched, and an ambiguous one is refused.
     *  Null means nothing was read. */
    @Nullable
    public static Reading read(ServerLevel level, ServerPlayer caster, ItemStack implement,
                               List<Stroke> figure) {
        // While spirit trials are active nothing is read and the caster is told nothing.
        if (SpiritTrials.active(caster)) return null;
        // The implement's relief is applied when matching against the caster's own vocabulary.
        Recognition.Match<Spell> match = Recognition.identify(figure,
                KnownSpells.vocabularyOf(caster), s -> DeadWrightsStylusItem.relief(caster, implement, s));
        if (!match.recognised()) {
            // The full vocabulary is tried only to name a figure the caster has not learned; that
            // match never casts.
            Recognition.Match<Spell> remembered = Recognition.identify(figure, ModSpells.vocabulary());
            if (remembered.recognised()) {
                caster.m_5661_(Component.m_237110_(
                                "message.inkwright.figure.unlearned",
                                Component.m_237115_(remembered.subject().translationKey()))
                        .m_130940_(ChatFormatting.GOLD), false);
                return null;
            }
        }
        if (!match.recognised()) {
            say(caster, "message.inkwright.figure.botched", ChatFormatting.DARK_RED);
            Insights.onBotched(level, caster);
            return null;
        }
        // A recognised but unconfident match is refused rather than cast at low accuracy.
        if (!match.confident()) {
            say(caster, "message.inkwright.figure.ambiguous", ChatFormatting.GOLD);
            return null;
        }
        return new Reading(match.subject(), match.score().accuracy());
    }

    /** Amplifier runes read from the inner strokes; only those carrying a temper count. */
    public static List<Amplifier> readAmplifiers(ServerPlayer caster, List<List<Stroke>> inner) {
        List<Amplifier> read = new ArrayList<>();
        for (Recognition.Match<Amplifier> m : Recognition.readRunes(inner,
                Amplifier.vocabularyFor(caster))) {
            // Runes whose amplifier has no temper are dropped here.
            if (m.subject().temper() != null) read.add(m.subject());
        }
        return read;
    }

    /** The tempers a reading built — what a Diagram carries. */
    public static List<Temper> tempersOf(List<Amplifier> amplifiers) {
        List<Temper> tempers = new ArrayList<>();
        for (Amplifier amp : amplifiers) if (amp.temper() != null) tempers.add(amp.temper());
        return tempers;
    }

    /** Provisos are end-states — duplicates are dropped. */
    public static List<Proviso> readProvisos(List<List<Stroke>> provisos) {
        List<Proviso> accepted = new ArrayList<>();
        for (Recognition.Match<Proviso> m : Recognition.readRunes(provisos, Proviso.vocabulary())) {
            // Duplicates are found by equals; the first occurrence keeps its place.
            if (!accepted.contains(m.subject())) accepted.add(m.subject());
        }
        return accepted;
    }

    /** The drawing waste for one drawn cast: 1.35 at accuracy 0 down to 0.9 at accuracy 1,
     *  scaled by the caster's limbs. */
    public static float waste(ServerPlayer caster, float accuracy) {
        // Linear in accuracy; at 0.5 this is 1.125 before the limbs factor.
        return (1.35f - 0.45f * accuracy) * Limbs.drawingWaste(caster);
    }

    /** Raises a drawn cast without a forced botch. */
    public static CastAttempt.Result raise(ServerLevel level, ServerPlayer caster, Spell spell,
                                           Diagram diagram, Vec3 at, ItemStack implement, float waste,
                                           float accuracy, @Nullable ItemStack pot) {
        return raise(level, caster, spell, diagram, at, implement, waste, accuracy, pot, false);
    }

    /** Raises a drawn cast with backfire armed and Sub Arts bracketed around it; Sub Arts
     *  follow up after a successful cast. */
    public static CastAttempt.Result raise(ServerLevel level, ServerPlayer caster, Spell spell,
                                           Diagram diagram, Vec3 at, ItemStack implement, float waste,
                                           float accuracy, @Nullable ItemStack pot, boolean botch) {
        CastAttempt.Result result;
        Backfire.arm(caster, spell, accuracy);
        SubArts.begin(caster, spell);
        // The finally block ends Sub Arts and disarms backfire even if the cast throws, so neither
        // carries into the next cast; follow-ups run only after that cleanup.
        try {
            // With no pot, the overload that takes no pot is used.
            result = pot == null
                    ? CastAttempt.performDrawn(level, caster, spell, diagram, at,
                            implement, waste, botch)
                    : CastAttempt.performDrawn(level, caster, spell, diagram, at,
                            implement, waste, pot, botch);
        } finally {
            SubArts.end();
            Backfire.disarm();
        }
        if (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN) {
            SubArts.afterCast(caster, spell);
        }
        return result;
    }

    /** The leaf raise: enacts the closer's verb at their own accuracy through the same
     *  backfire and Sub Arts bracket. */
    public static CastAttempt.Result raiseLeaf(ServerLevel level, ServerPlayer closer,
                                               Spell spell, Diagram diagram, Vec3 at,
                                               ItemStack implement, float accuracy, boolean banked,
                                               List<Stroke> drawing) {
        CastAttempt.Result result;
        Backfire.arm(closer, spell, accuracy);
        SubArts.begin(closer, spell);
        try {
            // Leaf waste is worked from the closer's own accuracy and limbs.
            result = CastAttempt.performLeaf(level, closer, spell, diagram, at,
                    implement, waste(closer, accuracy));
        } finally {
            SubArts.end();
            Backfire.disarm();
        }
        if (result == CastAttempt.Result.CAST || result == CastAttempt.Result.CAST_OVERDRAWN) {
            SubArts.afterCast(closer, spell);
            // Only a banked leaf feeds the caster's own practice.
            if (banked) recordPractice(closer, implement, spell, accuracy);
            // The last drawn figure is recorded whether or not the leaf was banked.
            LastDrawn.record(closer, spell, drawing, accuracy);
        }
        return result;
    }

    /** Records practice toward mastery of the spell; reaching a new mastery notches the
     *  tally stick and tells the caster. */
    private static void recordPractice(ServerPlayer caster, ItemStack implement, Spell spell, float accuracy) {
        // Borrowed implements teach nothing.
        if (DeadWrightsStylusItem.isBorrowed(implement)) return;
        Mastery mastery = caster.getCapability(Mastery.MASTERY).orElse(null);
        // A caster without the mastery capability records nothing.
        if (mastery == null) return;
        // Record returns true only when this practice reaches a new mastery.
        if (mastery.record(spell.id(), accuracy, NinefoldFrameLaw.practiceFactor(caster))) {
            TallyStickItem.notch(caster);
            caster.m_5661_(Component.m_237110_(
                            "message.inkwright.chantless.reached",
                            Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.AQUA), false);
        }
    }

    /** Spilled ink beads in front of the caster. */
    private static void spill(ServerLevel level, ServerPlayer caster, int ink) {
        net.minecraft.world.phys.Vec3 look = caster.m_20154_();
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part; +X stands in rather than
        // normalising a near-zero vector.
        flat = flat.m_82556_() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : flat.m_82541_();
        // Beads sit at 0.62 of the caster's height, half a block ahead along the flattened look.
        net.minecraft.world.phys.Vec3 at = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.62, 0).m_82549_(flat.m_82490_(0.5));
        Sfx.vfx(level, "beads_" + Effek.nearestElement(ink), at, flat, 0.6f);
    }

    private static void say(ServerPlayer caster, String key, ChatFormatting style) {
        caster.m_5661_(Component.m_237115_(key).m_130940_(style), true);
    }
}
