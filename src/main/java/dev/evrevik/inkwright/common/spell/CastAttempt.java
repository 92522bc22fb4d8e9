package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.article.Articles;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.injury.AbsentHand;
import dev.evrevik.inkwright.common.injury.MakingWhole;
import dev.evrevik.inkwright.common.item.DeadWrightsStylusItem;
import dev.evrevik.inkwright.common.item.InkItem;
import dev.evrevik.inkwright.common.item.SealedFormItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.book.CraftFigures;
import dev.evrevik.inkwright.common.spell.book.OtherHands;
import dev.evrevik.inkwright.common.spell.book.ScrivenerFigures;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.toll.Toll;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.GroundReach;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.Consecration;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a cast attempt: the ink, the diagram's provisos, the payment of its
 * weft cost (from a held seal, the wright's own weft, a Philosopher's Stone or
 * the ground), and finally the circle and its resolution.
 */
public final class CastAttempt {

    /**
     * Only static members; not instantiated.
     */
    private CastAttempt() {
    }

    /**
     * The outcome of a cast attempt, for the caller to report.
     */
    public enum Result {

        /** Paid from the wright's own weft; nothing drawn from the ground. */
        CAST,

        /** Part of the cost was drawn from the ground. */
        CAST_OVERDRAWN,

        /** A deliberate botch: the draw was taken and the figure collapsed. */
        BOTCHED,

        INVALID_DIAGRAM,
        NO_INK,

        /** The ground could not supply the shortfall. */
        NOT_ENOUGH_WEFT,

        /** The shortfall exceeds the wright's ground reach. */
        BEYOND_REACH,

        /** The player has no weft capability. */
        NO_CAPACITY,

        /** A site proviso of the diagram was unmet; nothing is spent. */
        PROVISO_UNMET,

        /** A ceremony or a consecration was begun. */
        CEREMONY_BEGUN,

        /** The ceremony could not be begun. */
        CEREMONY_HELD,

        /** Making Whole was cast without a sacrifice in place. */
        SACRIFICE_WANTING,

        /** A chantless cast that did not take; the wright bears the full overdraw strain. */
        CHANTLESS_FAILED,

        /** The wright has not been initiated. */
        NOT_INITIATED,

        /** A traced spell is waiting for the wright to choose a profile. */
        PROFILE_AWAITED,

        /** Refused by the ultimate gate. */
        ULTIMATE_SPENT
    }

    /**
     * Performs a drawn cast with no spell attached, using the first ink in the
     * player's inventory.
     */
    public static Result perform(ServerLevel level, Player player, Diagram diagram,
                                 Vec3 at, ItemStack implement) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        // The scan starts at slot 0, so the lowest-numbered ink slot is the one used.
        int inkSlot = findInk(player);
        if (inkSlot < 0) {
            return Result.NO_INK;
        }
        ItemStack inkStack = player.m_150109_().m_8020_(inkSlot);
        InkItem ink = (InkItem) inkStack.m_41720_();

        float fidelity = CastAttempt.efficiency(level, player, diagram);
        Result result = charge(level, player, null, diagram, at, implement,
                fidelity, inkStack, Manner.DRAWN);
        if (result != Result.CAST && result == Result.CAST_OVERDRAWN) {
        }
        return result;
    }

    /**
     * Performs a drawn cast of a spell, using the first ink in the player's
     * inventory; {@code hand} scales the efficiency.
     */
    public static Result performDrawn(ServerLevel level, Player player, Spell spell,
                                      Diagram diagram, Vec3 at, ItemStack implement,
                                      float hand) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        int inkSlot = findInk(player);
        if (inkSlot < 0) {
            return Result.NO_INK;
        }
        return performDrawn(level, player, spell, diagram, at, implement, hand,
                player.m_150109_().m_8020_(inkSlot));
    }

    /** The variant with the ink already selected. */
    public static Result performDrawn(ServerLevel level, Player player, Spell spell,
                                      Diagram diagram, Vec3 at, ItemStack implement,
                                      float hand, ItemStack inkStack) {
        return performDrawn(level, player, spell, diagram, at, implement, hand, inkStack, false);
    }

    /**
     * Performs a drawn cast with the given ink; when {@code rift} is set the cast
     * is a deliberate botch and resolves {@link Result#BOTCHED}.
     */
    public static Result performDrawn(ServerLevel level, Player player, Spell spell,
                                      Diagram diagram, Vec3 at, ItemStack implement,
                                      float hand, ItemStack inkStack, boolean rift) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        // An empty stack or a non-ink item is treated as no ink.
        if (inkStack.m_41619_() || !(inkStack.m_41720_() instanceof InkItem)) {
            return Result.NO_INK;
        }
        // The articles' discount is scaled by the hand. For example, 0.8 × 0.5 gives a fidelity of
        // 0.4.
        float fidelity = CastAttempt.efficiency(level, player, diagram) * hand;
        return charge(level, player, spell, diagram, at, implement, fidelity,
                inkStack, rift ? Manner.DELIBERATE_BOTCH : Manner.DRAWN);
    }

    /** The scanning form that may route the cast into a deliberate botch. */
    public static Result performDrawn(ServerLevel level, Player player, Spell spell,
                                      Diagram diagram, Vec3 at, ItemStack implement,
                                      float hand, boolean rift) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        int inkSlot = findInk(player);
        return inkSlot < 0 ? Result.NO_INK : performDrawn(level, player, spell, diagram, at,
                implement, hand, player.m_150109_().m_8020_(inkSlot), rift);
    }

    /**
     * Performs a cast that needs no ink. Ceremonial diagrams are refused.
     */
    public static Result performLeaf(ServerLevel level, Player player, Spell spell,
                                     Diagram diagram, Vec3 at, ItemStack implement,
                                     float hand) {
        // A ceremonial diagram is refused here because an inkless cast would skip the ceremony
        // branch in charge and be cast directly.
        if (!diagram.isValid() || Ceremony.isCeremonial(diagram)) {
            return Result.INVALID_DIAGRAM;
        }
        float fidelity = CastAttempt.efficiency(level, player, diagram) * hand;
        return charge(level, player, spell, diagram, at, implement, fidelity,
                ItemStack.f_41583_, Manner.LEAF);
    }

    /**
     * Performs a chantless cast with no implement and no ink. {@code verticalTerm}
     * scales the efficiency; when {@code hasPair} is false the cast fails and
     * resolves {@link Result#CHANTLESS_FAILED}.
     */
    public static Result performChantless(ServerLevel level, Player player, Spell spell, Diagram diagram,
                                          Vec3 at, float verticalTerm, boolean hasPair) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        // A failed chantless cast is still charged in full before it reports CHANTLESS_FAILED.
        Result result = charge(level, player, spell, diagram, at, ItemStack.f_41583_,
                verticalTerm * CastAttempt.efficiency(level, player, diagram), ItemStack.f_41583_,
                hasPair ? Manner.CHANTLESS : Manner.CHANTLESS_FAILED);
        if (result != Result.CAST && result == Result.CAST_OVERDRAWN) {
        }
        return result;
    }

    /**
     * The cost a diagram would bill at the given hand, and whether it is ceremonial.
     */
    public record Quote(float cost, boolean ceremonial) {}

    public static Quote quote(Level level, Player player, Diagram diagram, float hand) {
        return new Quote(CostFormula.finalCost(diagram, CastAttempt.efficiency(level, player, diagram) * hand),
                Ceremony.isCeremonial(diagram));
    }

    /**
     * The efficiency multiplier from the player's articles, or 1 without them.
     */
    private static float efficiency(Level level, Player player, Diagram diagram) {
        float multiplier = 1.0f;
        // Without the articles capability the multiplier stays 1.
        multiplier *= player.getCapability(Articles.ARTICLES)
                .map(articles -> articles.discountFor(level, player, diagram.verb()))
                .orElse(1.0f);
        return multiplier;
    }

    /**
     * Lets the player's articles judge a completed cast; {@code overdrawn} tells
     * whether part of it was drawn from the ground.
     */
    static void judgeArticles(ServerLevel level, Player player, Diagram diagram, boolean overdrawn) {
        player.getCapability(Articles.ARTICLES).ifPresent(articles ->
                articles.judge(level, player, diagram.verb(), overdrawn));
    }

    /**
     * Performs a cast from a crest, with no implement and no ink, at the given
     * crest efficiency.
     */
    public static Result performFromCrest(ServerLevel level, Player player, Diagram diagram,
                                          Vec3 at, float crestEfficiency) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        // A crest cast is charged as DRAWN with no ink. It therefore skips the traced picker and
        // ceremonies, but it may still begin a consecration and spends no ink.
        Result result = charge(level, player, null, diagram, at, ItemStack.f_41583_,
                crestEfficiency * CastAttempt.efficiency(level, player, diagram), ItemStack.f_41583_, Manner.DRAWN);
        if (result != Result.CAST && result == Result.CAST_OVERDRAWN) {
        }
        return result;
    }

    /**
     * Resolves a traced spell once its profile is chosen, at full efficiency.
     */
    static Result completeTraced(ServerLevel level, Player player, Spell spell,
                                 Diagram diagram, Vec3 at, ItemStack implement, float fidelity) {
        if (!diagram.isValid()) {
            return Result.INVALID_DIAGRAM;
        }
        int inkSlot = findInk(player);
        if (inkSlot < 0) {
            return Result.NO_INK;
        }
        ItemStack inkStack = player.m_150109_().m_8020_(inkSlot);
        InkItem ink = (InkItem) inkStack.m_41720_();
        // TRACED_RESOLVE skips the picker and the consecration checks, which DRAWN would trigger
        // again.
        Result result = charge(level, player, spell, diagram, at, implement,
                1.0f, inkStack, Manner.TRACED_RESOLVE);
        if (result != Result.CAST && result == Result.CAST_OVERDRAWN) {
        }
        return result;
    }

    /**
     * The shared charge routine: gates, payment, ink, then the circle or the
     * direct resolution depending on {@code manner}.
     */
    private static Result charge(ServerLevel level, Player player,
                                 Spell spell, Diagram diagram, Vec3 at, ItemStack implement, float fidelity,
                                 ItemStack inkStack, Manner manner) {

        // The Last Equation cannot be cast as a circle; refused before anything is spent.
        if (spell == LastEquation.SPELL) {
            // The Last Equation is checked first, before initiation, provisos or any payment.
            if (player instanceof ServerPlayer refusing) {
                refusing.m_5661_(Component.m_237113_("The Last Equation must be inscribed around a village with an Equation Stylus."), false);
            }
            return Result.INVALID_DIAGRAM;
        }

        if (!Initiation.isInitiated(player)) {
            return Result.NOT_INITIATED;
        }
        // Provisos are checked before the cost is computed or the weft is looked up, so an unmet
        // site spends nothing.
        Proviso unmet = Proviso.unmet(diagram.provisos(), level, player, BlockPos.m_274446_(at));
        if (unmet != null) {
            if (player instanceof ServerPlayer refusing) {
                refusing.m_5661_(Component.m_237115_(unmet.unmetKey()), false);
            }
            return Result.PROVISO_UNMET;
        }

        float cost = CostFormula.finalCost(diagram, fidelity);
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            return Result.NO_CAPACITY;
        }

        // The ultimate gate runs before every diversion below, so a refused ultimate cannot open a
        // picker or begin a ceremony.
        if (Ultimates.refused(level, player, spell, weft)) {
            return Result.ULTIMATE_SPENT;
        }

        // A drawn traced spell opens the profile picker instead of casting now.
        if (manner == Manner.DRAWN && spell != null && Traced.isTraced(spell)
                && !inkStack.m_41619_() && player instanceof ServerPlayer caster) {
            if (!weft.isInfinite()) {
                // The shortfall is whatever the wright's own weft cannot cover, never negative.
                // With a cost of 50 and 30 weft current it is 20. A traced spell is checked
                // against the ground reach here, before the picker opens, so that a cast it could
                // never pay for is refused with nothing spent.
                float short_ = cost - Math.min(cost, weft.current());
                if (short_ > 0.01f && short_ > GroundReach.allowance(player, cost)) {
                    caster.m_5661_(Component.m_237110_(
                            "message.inkwright.beyond_reach.detail",
                            String.format(Locale.ROOT, "%.1f", GroundReach.allowance(player, cost)),
                            String.format(Locale.ROOT, "%.1f", short_)), false);
                    return Result.BEYOND_REACH;
                }
            }
            TracedCasts.begin(caster, spell, diagram, at, implement, fidelity);
            InkwrightNetwork.openProfile(caster, spell);
            return Result.PROFILE_AWAITED;
        }
        // A drawn cast over a consecration anchor begins the consecration instead.
        if (manner == Manner.DRAWN && player instanceof ServerPlayer caster) {
            // Only DRAWN casts can begin a consecration. That includes crest casts, which are
            // charged as DRAWN.
            Optional<BlockPos> stone = Consecration.anchorUnder(level, at);
            if (stone.isPresent()) {
                return Consecration.begin(level, caster, stone.get(), implement, diagram.verb())
                        ? Result.CEREMONY_BEGUN : Result.CEREMONY_HELD;
            }
        }

        // A ceremonial diagram begins a ceremony rather than casting at once.
        if (manner != Manner.DELIBERATE_BOTCH && Ceremony.isCeremonial(diagram) && !inkStack.m_41619_() && !weft.isInfinite()) {
            // Making Whole is refused before the ceremony begins if no sacrifice is found at the
            // cast point.
            if (MakingWhole.is(spell) && MakingWhole.findSacrifice(level, at) == null) {
                return Result.SACRIFICE_WANTING;
            }
            return Ceremony.begin(level, player, spell, diagram, at, implement, fidelity, cost, inkStack, diagram.verb().colour())
                    ? Result.CEREMONY_BEGUN : Result.CEREMONY_HELD;
        }

        // Weft drawn from the ground, and how much a botch dented the ground's density.
        float active = 0f, stretch = 0f;
        // From here on, the seal, the stone and the wright's weft pay the billed amount. The reach
        // allowance, the ground deposit, the circle scale and the strain ratio all still use the
        // raw cost.
        float owed = OtherHands.billed(level, player, cost);
        ItemStack material = player.m_21206_();
        int imprintsSpent = 0;
        // A claimed remission pays the whole cast. No seal, stone, weft or ground is touched, and
        // active stays 0, so the cast reports CAST.
        if (Remitted.claim(player)) {
            if (player instanceof ServerPlayer paid) {
                paid.m_5661_(Component.m_237115_("message.inkwright.arms_price.spent"), true);
            }
        } else if (!weft.isInfinite() && material.m_41720_() instanceof SealedFormItem
                && SealedFormItem.stored(material) >= owed) {
            // A sealed form in the off hand pays the whole cost; once spent it becomes an empty vessel.
            SealedFormItem.drain(material, owed);
            if (SealedFormItem.isSpent(material)) {
                player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WEFT_VESSEL.get()));
                if (player instanceof ServerPlayer paid) {
                    paid.m_5661_(Component.m_237115_("message.inkwright.seal.spent"), false);
                }
            }
        } else {
            // A Philosopher's Stone covers 60 weft per imprint of what the wright's own weft lacks.
            if (!weft.isInfinite() && player instanceof ServerPlayer payer
                    && !ScrivenerFigures.fromGround(player)) {
                // The stone is only asked to cover what the wright's own weft lacks. With 150
                // owed, 30 current and 2 imprints planned, owed drops to 150 − 120 = 30. The max
                // keeps owed at zero or above when the imprints cover more than is owed.
                imprintsSpent = PhilosophersStoneItem.plannedImprints(material, payer, owed - weft.current());
                owed = Math.max(0f, owed - 60f * imprintsSpent);
            }

            if (!weft.isInfinite()) {
                float current = weft.current();
                float drawnActive = Math.min(owed, current);
                float shortfall = owed - drawnActive;
                // When this holds, the whole bill is drawn from the ground, however much weft the
                // wright has.
                if (ScrivenerFigures.fromGround(player)) {
                    shortfall = owed;
                }
                // Other hands may take a share of the overdraw, so the shortfall can shrink before
                // the reach and ground checks.
                shortfall = OtherHands.shareOverdraw(level, player, at, shortfall);
                // Shortfalls of 0.01 or less count as paid, so float remainders never touch the
                // ground.
                if (shortfall > 0.01f) {
                    float allowance = GroundReach.allowance(player, cost);
                    if (shortfall > allowance) {
                        if (player instanceof ServerPlayer refused) {
                            refused.m_5661_(Component.m_237110_(
                                    "message.inkwright.beyond_reach.detail",
                                    String.format(Locale.ROOT, "%.1f", allowance),
                                    String.format(Locale.ROOT, "%.1f", shortfall)), false);
                            // A refusal beyond reach still exacts the toll, although no weft has
                            // been spent.
                            Toll.exact(level, refused, diagram, at);
                        }
                        return Result.BEYOND_REACH;
                    }
                    // A botch measures the ground's density before and after the draw.
                    ChunkWeft borrowFrom = manner == Manner.DELIBERATE_BOTCH
                            ? ChunkWeftCapability.at(level, BlockPos.m_274446_(at)) : null;
                    // Density is read before the draw so that the botch can measure how far the
                    // ground was dented. Stretch is that drop, clamped at zero.
                    float wreckedBefore = borrowFrom == null ? 0f : borrowFrom.density(level.m_46467_());
                    if (!ChunkWeftCapability.tryDraw(level, BlockPos.m_274446_(at), shortfall)) {
                        if (player instanceof ServerPlayer refused) {
                            Toll.exact(level, refused, diagram, at);
                        }
                        return Result.NOT_ENOUGH_WEFT;
                    }
                    // Active is the amount drawn from the ground. It decides CAST_OVERDRAWN, the
                    // strain ratio, recoil and the articles' judgement.
                    active = shortfall;
                    if (borrowFrom != null) {
                        stretch = Math.max(0f, wreckedBefore - borrowFrom.density(level.m_46467_()));
                    }
                }
            }
            // This is reached with the full billed amount even when part of it came from the
            // ground, and also when the weft is infinite.
            weft.spend(owed);
            // Imprints are consumed only here, after the ground draw has succeeded. A cast refused
            // as BEYOND_REACH or NOT_ENOUGH_WEFT therefore keeps them.
            if (imprintsSpent > 0 && player instanceof ServerPlayer payer) {
                PhilosophersStoneItem.consumeImprints(material, payer, imprintsSpent);
                payer.m_5661_(Component.m_237110_(
                        "message.inkwright.stone.paid", imprintsSpent,
                        PhilosophersStoneItem.imprints(material)), true);
            }
        }

        // Ink is taken only after payment has succeeded. Refused casts, ceremonies, consecrations
        // and traced picks return earlier and keep their ink.
        if (!inkStack.m_41619_() && ScrivenerFigures.spendsInk(player)) {
            inkStack.m_41774_(1);
        }

        // A cast enriches the ground it stands on.
        {
            ChunkWeft ground = ChunkWeftCapability.at(level, BlockPos.m_274446_(at));
            if (ground != null) {
                long now = level.m_46467_();
                // The deposit is capped at 1. A cost of 40 deposits 0.4, and any cost of 100 or
                // more deposits 1. This runs for botches and failed chantless casts too.
                ground.deposit(Math.min(1f, cost / 100f), now);
                ground.stood(at.f_82479_, at.f_82480_, at.f_82481_, cost, now);
            }
        }

        // DELIBERATE_BOTCH and CHANTLESS_FAILED match no case. They lay no circle and resolve
        // nothing, yet they have already paid.
        switch (manner) {
            case DRAWN, TRACED_RESOLVE, LEAF -> {
                MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
                circle.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
                circle.setDiagram(diagram);
                if (spell != null) {
                    circle.setSpellId(spell.id().toString());
                }
                circle.setColorARGB(diagram.verb().colour());
                circle.setScale(CostFormula.circleScale(cost) * DeadWrightsStylusItem.circleFactor(player, implement, spell));
                circle.setLifetime(60);
                // Bolts and rays are held at the casting hand and live shorter.
                if (diagram.bearing() == ModGlyphs.BEARING_BOLT.get() || diagram.bearing() == ModGlyphs.BEARING_RAY.get()) {
                    // A left-armed caster sets hand 2 and any other sets hand 1.
                    circle.setHand(player.m_5737_() == HumanoidArm.LEFT ? 2 : 1);
                    circle.setLifetime(30);
                    circle.setHolder(player.m_20148_());
                }
                circle.setGathers(true);
                CircleState.lay(circle, diagram, spell);

                level.m_7967_(circle);

                // A sigil is armed rather than resolved; anything else resolves now unless withheld.
                if (diagram.bearing() == ModGlyphs.BEARING_SIGIL.get()) {
                    // A sigil is armed without consulting the absent hand or the gap.
                    circle.armSigil(player);
                } else if (!withheld(player, diagram, spell, at)) {
                    Casting.perform(diagram, level, player, at);
                }
            }
            case CHANTLESS -> {
                // A chantless cast resolves with no circle.
                if (!withheld(player, diagram, spell, at)) {
                    Casting.perform(diagram, level, player, at);
                }
            }
        }

        Recoil.apply(level, player, implement, cost, active, fidelity);

        if (player instanceof ServerPlayer who) {
            // The weft is synced after spending so the client sees the new amount.
            InkwrightNetwork.syncTo(who, weft);
        }

        // The articles judge the cast after it has resolved, told whether any weft came from the
        // ground.
        judgeArticles(level, player, diagram, active > 0);

        // A failed chantless cast strains in full; otherwise strain follows the share drawn from the ground.
        if (player instanceof ServerPlayer worn) {
            if (manner == Manner.CHANTLESS_FAILED) {
                StrainEvents.onOverdraw(worn, 1f);
            } else if (active > 0 && cost > 0) {
                // Strain is the share of the cost drawn from the ground. With a cost of 80 and 20
                // drawn, it is 0.25.
                StrainEvents.onOverdraw(worn, active / cost);
            }
        }

        if (manner == Manner.DELIBERATE_BOTCH) {
            if (player instanceof ServerPlayer caster) {
                ScrivenerFigures.botched(level, caster, at, stretch);
            }
            return Result.BOTCHED;
        }

        // A failed chantless cast reports its own result even if part of it was drawn from the
        // ground.
        if (manner == Manner.CHANTLESS_FAILED) return Result.CHANTLESS_FAILED;
        return active > 0 ? Result.CAST_OVERDRAWN : Result.CAST;
    }

    /**
     * Whether the cast is withheld from resolving: taken by the absent hand, or
     * into the gap.
     */
    private static boolean withheld(Player player, Diagram diagram, @Nullable Spell spell, Vec3 at) {
        if (intoTheHand(player, diagram, spell)) {
            return true;
        }
        return player instanceof ServerPlayer wright && CraftFigures.intoTheGap(wright, diagram, spell, at);
    }

    /**
     * Lets an open absent hand take the cast.
     *
     * @return true when the hand took the cast
     */
    private static boolean intoTheHand(Player player, Diagram diagram, @Nullable Spell spell) {
        if (!(player instanceof ServerPlayer wright) || !AbsentHand.isOpen(wright)) {
            return false;
        }
        if (!AbsentHand.take(wright, diagram, spell)) {
            return false;
        }
        wright.m_5661_(Component.m_237115_("message.inkwright.absent_hand.held"), false);
        return true;
    }

    /**
     * The translation key for a result, or {@code null} for {@link Result#CAST}.
     */
    public static String message(Result result) {
        // The switch is exhaustive, so a new Result constant will not compile until it is given a
        // key here.
        String m = switch (result) {
            case NO_INK -> "message.inkwright.no_ink";
            case NOT_ENOUGH_WEFT -> "message.inkwright.not_enough_weft";
            case BEYOND_REACH -> "message.inkwright.beyond_reach";
            case INVALID_DIAGRAM -> "message.inkwright.unreadable_diagram";
            case NO_CAPACITY -> "message.inkwright.no_capacity";
            case PROVISO_UNMET -> "message.inkwright.proviso_unmet";
            case CAST_OVERDRAWN -> "message.inkwright.overdrawn";
            case CEREMONY_BEGUN -> "message.inkwright.ceremony.begun";
            case CEREMONY_HELD -> "message.inkwright.ceremony.held";
            case SACRIFICE_WANTING -> "message.inkwright.making_whole.no_sacrifice";
            case CHANTLESS_FAILED -> "message.inkwright.chantless.failed";
            case BOTCHED -> "message.inkwright.deliberate_botch.collapsed";
            case NOT_INITIATED -> "message.inkwright.initiation.refused";
            case PROFILE_AWAITED -> "message.inkwright.traced.begin";
            case ULTIMATE_SPENT -> "message.inkwright.ultimate.spent";
            case CAST -> null;
        };
        return m;
    }

    /**
     * Finds the first inventory slot holding an Ink item, or -1.
     */
    public static int findInk(Player player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_41720_() instanceof InkItem) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The hit point pushed a hair off the face along its normal, so a circle
     * lands on the surface instead of inside it.
     */
    public static Vec3 offsetFromSurface(Vec3 hit, Direction face) {
        // A hit at y = 64.0 on an UP face becomes y = 64.02.
        return hit.m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.02));
    }

    public static boolean isServer(Level level) {
        return !level.f_46443_;
    }

    /**
     * How a cast is paid for and dispatched. {@link #DRAWN}, {@link #TRACED_RESOLVE}
     * and {@link #LEAF} lay a circle; {@link #CHANTLESS} resolves with no circle;
     * {@link #DELIBERATE_BOTCH} and {@link #CHANTLESS_FAILED} do not resolve.
     */
    private enum Manner { DRAWN, DELIBERATE_BOTCH, CHANTLESS, CHANTLESS_FAILED, TRACED_RESOLVE, LEAF }
}
