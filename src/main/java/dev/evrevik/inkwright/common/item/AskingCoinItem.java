/*
 * Answers a question for the price of one coin and a scar on the asker's crests, sending the
 * answer only to the asker's chat. Right-clicking another player goes through spend and then
 * crestOf. Using the coin in the air or on a block goes through askInPlace, which calls whoDrew
 * when the off-hand holds a non-blank countersigned sheet and nearestWork otherwise. All of this
 * happens on the server; the client half of each click only returns a result, and spend must
 * succeed before any answer is built.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.crest.CarveCost;
import dev.evrevik.inkwright.common.crest.Crest;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.crest.CrestEvents;
import dev.evrevik.inkwright.common.crest.Crests;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.work.StandingWork;
import dev.evrevik.inkwright.common.work.StandingWorks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A coin spent to ask a question; the answer is sent to the asker
 * only. Used on a player, it tells that player's active crest. Used
 * otherwise, it tells who drew the countersigned sheet in the off-hand,
 * or, without one, the nearest standing work and its heading.
 *
 * <p>Each question consumes one coin and scars the asker's crests.
 */
public class AskingCoinItem extends Item {

    /**
     * Scar points charged per question, used both for the affordability check against the asker's
     * maximum health and for Crests.scar.
     */
    private static final int PRICE = 2;

    /** How far a question reaches for the nearest work. */
    private static final double WORK_RANGE = 512;

    public AskingCoinItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack coin, Player asker,
            LivingEntity target, InteractionHand hand) {
        // On the client the click is reported as handled without spending, so only the server side
        // consumes the coin and scars.
        if (asker.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Only a server-side asker questioning another Player is answered; any other living target
        // passes and the coin is left untouched.
        if (asker instanceof ServerPlayer cutting && target instanceof Player wright) {
            if (!spend(cutting, coin)) {
                // A failed payment has already told the asker why, so the interaction is still
                // marked consumed but no answer is sent.
                return InteractionResult.CONSUME;
            }
            answer(cutting, crestOf(wright));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Client half of a block click: success without asking, so nothing is charged there.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.m_19078_(true);
        }
        askInPlace(player, context.m_43722_());
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack coin = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(coin, true);
        }
        askInPlace(player, coin);
        return InteractionResultHolder.m_19096_(coin);
    }

    /** Asks about the signed sheet in the off-hand if there is one, else about the nearest work. */
    private static void askInPlace(Player player, ItemStack coin) {
        // A player that is not a ServerPlayer is neither charged nor answered.
        if (!(player instanceof ServerPlayer asker)) {
            return;
        }
        ItemStack offhand = asker.m_21206_();
        // Checked before spending; a blank sheet counts as no sheet, and the question falls back
        // to the nearest work.
        boolean aboutSheet = offhand.m_41720_() instanceof CountersignedSheetItem
                && !CountersignedSheetItem.isBlank(offhand);
        if (!spend(asker, coin)) {
            return;
        }
        answer(asker, aboutSheet ? whoDrew(offhand) : nearestWork(asker));
    }

    /** Uses up one coin and pays the price; false when the asker cannot bear it. */
    private static boolean spend(ServerPlayer asker, ItemStack coin) {
        // The coin is taken before either check, so a false return still leaves the stack one
        // smaller.
        coin.m_41774_(1);
        if (!CarveCost.canAfford(asker.m_21233_(), PRICE)) {
            asker.m_5661_(Component.m_237115_("message.inkwright.coin.no_floor")
                    .m_130940_(ChatFormatting.DARK_RED), false);
            return false;
        }
        // A player without the crest capability gets the same refusal message as one who cannot
        // afford the price.
        Crests crests = asker.getCapability(CrestCapability.CRESTS).orElse(null);
        if (crests == null) {
            asker.m_5661_(Component.m_237115_("message.inkwright.coin.no_floor")
                    .m_130940_(ChatFormatting.DARK_RED), false);
            return false;
        }
        crests.scar(PRICE);
        // Called after scar(PRICE), so the new scar is in place when the health cost is applied.
        CrestEvents.applyHealthCost(asker);
        if (asker.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, asker.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.6F, 0.6F);
        }
        return true;
    }

    /** Sends the answer to the asker's chat alone. */
    private static void answer(ServerPlayer asker, Component said) {
        // The component is copied before styling so the caller's Component is not restyled; false
        // sends it to chat rather than the action bar.
        asker.m_5661_(said.m_6881_().m_130940_(ChatFormatting.WHITE), false);
    }

    private static Component crestOf(Player wright) {
        Crests crests = wright.getCapability(CrestCapability.CRESTS).orElse(null);
        Crest active = crests == null ? null : crests.active();
        // No capability, no active crest, or an invalid diagram all give the same no_crest answer
        // naming the player.
        if (active == null || !active.diagram().isValid()) {
            return Component.m_237110_("message.inkwright.coin.no_crest",
                    wright.m_7755_());
        }
        Diagram diagram = active.diagram();
        return Component.m_237110_("message.inkwright.coin.crest",
                wright.m_7755_(),
                Component.m_237115_(diagram.bearing().translationKey()),
                Component.m_237115_(diagram.verb().translationKey()));
    }

    /** The sheet's author and accuracy, if it has an author. */
    private static Component whoDrew(ItemStack sheet) {
        String author = CountersignedSheetItem.authorOf(sheet);
        // Accuracy is sent as a whole percentage, so 0.874 becomes 87. An empty author string
        // gives no_author instead.
        return author.isEmpty()
                ? Component.m_237115_("message.inkwright.coin.no_author")
                : Component.m_237110_("message.inkwright.coin.author",
                        author,
                        Math.round(CountersignedSheetItem.accuracyOf(sheet) * 100));
    }

    /**
     * The nearest standing work within range: its law, its distance,
     * and the heading toward it.
     */
    private static Component nearestWork(ServerPlayer asker) {
        if (!(asker.m_9236_() instanceof ServerLevel level)) {
            return Component.m_237115_("message.inkwright.coin.no_work");
        }
        // Searches only within WORK_RANGE blocks of the asker's block position; null means nothing
        // was found.
        StandingWork nearest = StandingWorks.of(level)
                .nearest(asker.m_20183_(), WORK_RANGE);
        if (nearest == null) {
            return Component.m_237115_("message.inkwright.coin.no_work");
        }
        BlockPos anchor = nearest.anchor();
        // Straight-line block distance including height, rounded when sent: an anchor 30 east and
        // 40 south on the same level is 50 blocks.
        double distance = Math.sqrt(anchor.m_123331_(asker.m_20183_()));
        return Component.m_237110_("message.inkwright.coin.work",
                Component.m_237115_(nearest.law().translationKey()),
                Math.round(distance),
                Component.m_237115_(headingKey(
                        anchor.m_123341_() - asker.m_146903_(),
                        anchor.m_123343_() - asker.m_146907_())));
    }

    /** A compass heading from a horizontal offset. */
    private static String headingKey(int dx, int dz) {
        // Offsets are anchor minus asker, so positive dx is east and positive dz is south.
        boolean east = dx > 0;
        boolean south = dz > 0;
        // One axis must exceed twice the other to give a cardinal heading: dx 10 and dz 3 give
        // east, since 10 > 6.
        if (Math.abs(dx) > Math.abs(dz) * 2) {
            return "heading.inkwright." + (east ? "east" : "west");
        }
        if (Math.abs(dz) > Math.abs(dx) * 2) {
            return "heading.inkwright." + (south ? "south" : "north");
        }
        // Otherwise the heading is a diagonal: dx 30 and dz 40 give southeast. A zero offset on
        // both axes falls through to here as northwest.
        return "heading.inkwright." + (south ? "south" : "north") + (east ? "east" : "west");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.coin.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.coin.price").m_130940_(ChatFormatting.DARK_RED));
    }
}
