/*
 * Handles the Equation stylus on the server, passing every action to the EquationLedger of the
 * current level. Bell clicks are claimed in onItemUseFirst and sent to the bell handler. Other
 * block clicks and uses into the air first pass through handled, which takes over while an
 * Equation is aloft. Otherwise the action is chosen from the player's inscription, whether they
 * are sneaking and how many points exist: place a point, lift a point, erase, toggle the pen or
 * begin the crown. The ledger returns a reason string or null, and a non-null reason is shown to
 * the player through say.
 */
package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.KnownSpells;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * The one tool of {@code The Last Equation}.
 *
 * <p>It first sets a bell. Then it places six points around the village, then walks the lines.
 */
public final class EquationStylusItem extends Item {

    public EquationStylusItem(Properties properties) {
        super(properties);
    }

    /**
     * Claim bell clicks first, so the stylus handles them before the bell block itself reacts.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // For a bell this calls the normal block-use path now; PASS lets other blocks go on to the
        // usual item handling.
        return context.m_43725_().m_8055_(context.m_8083_()).m_60713_(Blocks.f_50680_)
                ? m_6225_(context) : InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        var level = context.m_43725_();
        // The client only returns SUCCESS without acting; the server decides what happens.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(context.m_43723_() instanceof ServerPlayer player)
                || !(level instanceof ServerLevel server)) return InteractionResult.FAIL;
        var clicked = context.m_8083_();
        var ledger = EquationLedger.of(server);

        // Bell clicks have their own handling.
        if (server.m_8055_(clicked).m_60713_(Blocks.f_50680_)) {
            return bell(server, ledger, player, clicked);
        }

        // While an Equation is aloft, block clicks never place, lift or erase.
        if (handled(server, ledger, player)) return InteractionResult.CONSUME;
        var mine = ledger.inscriptionOf(player.m_20148_());
        if (mine == null) {
            say(player, "Begin the Equation at an inhabited village bell.");
            return InteractionResult.FAIL;
        }

        if (player.m_6144_()) {
            // Sneak-use on a point lifts it; elsewhere it erases.
            if (EquationInscription.nearestVertex(mine.vertices(), clicked, 4.0) >= 0) {
                var why = ledger.liftVertex(server, player, clicked);
                // A null reason means the ledger accepted the action.
                if (why != null) say(player, why);
            } else {
                ledger.erase(server, player);
            }
            return InteractionResult.CONSUME;
        }

        // Plain use places points until there are six, then works like a use into the air.
        if (mine.vertices().size() < 6) {
            var why = ledger.placeVertex(server, player, clicked);
            if (why != null) say(player, why);
            return InteractionResult.CONSUME;
        }
        air(server, ledger, player, mine);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player who, InteractionHand hand) {
        var stack = who.m_21120_(hand);
        if (!(who instanceof ServerPlayer player) || !(level instanceof ServerLevel server)) {
            // Non-server callers only get a result that depends on whether the level is
            // client-side; nothing else happens.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        var ledger = EquationLedger.of(server);
        if (handled(server, ledger, player)) return InteractionResultHolder.m_19096_(stack);
        var mine = ledger.inscriptionOf(player.m_20148_());
        if (mine == null) {
            say(player, "Begin the Equation at an inhabited village bell.");
            return InteractionResultHolder.m_19100_(stack);
        }
        if (player.m_6144_()) {   // sneak-use erases
            ledger.erase(server, player);
            return InteractionResultHolder.m_19096_(stack);
        }
        air(server, ledger, player, mine);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Use into the air: once the figure is inscribed, the crown -- but only at the bell;
     * before that, the pen, once all six points are set.
     */
    private static void air(ServerLevel level, EquationLedger ledger, ServerPlayer player,
                            EquationLedger.Ritual mine) {
        if (mine.phase() == EquationPhase.INSCRIBED) {
            // The crown starts only within 4 blocks of the bell, measured by
            // EquationInscription.flat.
            if (EquationInscription.flat(player.m_20183_(), mine.bell) <= 4.0) {
                ledger.beginCrown(level, player);
            } else {
                say(player, "The figure is whole. Stand at the bell and use the stylus for the crown.");
            }
            return;
        }
        // The pen cannot be used until all six points are set.
        if (mine.vertices().size() < 6) {
            say(player, "Set six points on open ground round the village.");
            return;
        }
        ledger.togglePen(level, player);
    }

    /**
     * While the player has an Equation aloft, the stylus only answers it or reports its status.
     * Returns true when the use was taken here.
     */
    private static boolean handled(ServerLevel level, EquationLedger ledger, ServerPlayer player) {
        // The Equation found by aloftNear takes priority, and the player's own aloft Equation is
        // the fallback.
        var aloft = ledger.aloftNear(player);
        if (aloft == null) aloft = ledger.aloftOf(player.m_20148_());
        if (aloft == null) return false;
        if (aloft.offering()) {
            // Sneak-use refuses the offering; plain use accepts it.
            boolean done = player.m_6144_() ? ledger.refuse(level, player) : ledger.accept(level, player);
            // A false result from accept or refuse is reported as the player being too far from
            // the bell.
            if (!done) say(player, "Come within 8 blocks of the bell to answer the Gate.");
            return true;
        }
        // Sneak-use may refuse while aloft; otherwise report the status.
        if (aloft.phase().aloft() && player.m_6144_() && ledger.refuse(level, player)) {
            return true;
        }
        // Status is shown with the true flag, as in say; the bell handler passes false instead.
        player.m_5661_(ledger.status(aloft, level.m_46467_()), true);
        return true;
    }

    private static InteractionResult bell(ServerLevel level, EquationLedger ledger, ServerPlayer player,
                                          BlockPos bell) {
        // Checking this first means that, while an Equation is aloft, a bell click cannot start an
        // erase, a crown or a new Equation.
        if (handled(level, ledger, player)) return InteractionResult.CONSUME;   // BEFORE anything else
        var mine = ledger.inscriptionOf(player.m_20148_());
        // At the player's own bell: sneaking erases everything, and a plain click starts the crown
        // once the figure is INSCRIBED (no distance check is needed here) or otherwise reports
        // status.
        if (mine != null && mine.bell.equals(bell)) {
            if (player.m_6144_()) {
                ledger.eraseAll(level, player);
                say(player, "The unfinished Equation has been erased.");
            } else if (mine.phase() == EquationPhase.INSCRIBED) {
                ledger.beginCrown(level, player);
            } else {
                player.m_5661_(ledger.status(mine, level.m_46467_()), false);
            }
            return InteractionResult.CONSUME;
        }
        var other = ledger.at(bell);
        if (other != null) {
            // Another caster's Equation at this bell.
            player.m_5661_(ledger.status(other, level.m_46467_()), false);
            return InteractionResult.CONSUME;
        }
        // Only initiates who know the spell may begin.
        if (Initiation.isInitiated(player)
                && player.getCapability(KnownSpells.KNOWN)
                    .map(known -> known.knows(LastEquation.SPELL)).orElse(false)) {
            // The ledger's reply is shown whether begin succeeds or not.
            player.m_5661_(ledger.begin(level, player, bell), false);
            return InteractionResult.CONSUME;
        }
        say(player, "Meditate and read The Last Equation before inscribing it.");
        return InteractionResult.FAIL;
    }

    private static void say(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * A fixed tooltip that does not depend on the stack or on any ritual state.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("One village-scale spell: The Last Equation.")
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_("Bell, then six points round the village, then walk the lines.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Use at a point to lower the pen; walk; use at the next point.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Six rim lines clockwise, then three chords through the bell.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Each line costs one Chalk Ink and the walk draws Weft; the crown costs 80.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Sneak-use beside a wrong line to erase it; sneak-use the bell to erase all.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
