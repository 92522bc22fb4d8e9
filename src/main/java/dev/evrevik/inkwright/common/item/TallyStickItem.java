/*
 * Reads a player's Mastery ranks out into chat and makes a notch sound for players who carry a
 * stick. A use in the air or on a block calls read on the server only. Read pulls the Mastery
 * capability and prints a header and then one line per ranked spell, each with its name, rank and
 * circle factor. Notch is a separate static hook: it scans the inventory and plays a sound only if
 * a TallyStickItem is found.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reading out the {@link Mastery} record. Right-click, in the air or on a block, lists one line per
 * ranked spell; a player with no ranks gets a blank notice.
 */
public class TallyStickItem extends Item {
    public TallyStickItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.f_46443_ && player instanceof ServerPlayer server) read(server);
        // The same flag that keeps read on the server also picks the result.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;
        if (!context.m_43725_().f_46443_ && player instanceof ServerPlayer server) read(server);
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    private static void read(ServerPlayer player) {
        // A player without the capability is treated as having no ranks, since the null becomes an
        // empty map below.
        Mastery mastery = player.getCapability(Mastery.MASTERY).orElse(null);
        Map<ResourceLocation, Integer> ranked = mastery == null
                ? Map.of() : mastery.ranked();
        // An empty map means the blank notice and nothing else, so the later mastery calls never
        // run on a null Mastery.
        if (ranked.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.inkwright.tally.blank")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        player.m_5661_(Component.m_237115_("message.inkwright.tally.header")
                .m_130940_(ChatFormatting.GOLD), false);
        // The lines come out in whatever order ranked() iterates.
        for (Map.Entry<ResourceLocation, Integer> held : ranked.entrySet()) {
            Spell spell = ModSpells.byId(held.getKey());
            // A ranked id that ModSpells no longer knows is still listed, under the literal
            // m_135815_ of its id.
            Component name = spell == null
                    ? Component.m_237113_(held.getKey().m_135815_())
                    : Component.m_237115_(spell.translationKey());
            // The cutoff includes 0.75, so a mastery of exactly 0.75 gets the chantless line and
            // the aqua colour.
            boolean chantless = mastery.masteryOf(held.getKey()) >= 0.75F;
            // name, rank and circle factor as a percentage
            player.m_5661_(Component.m_237110_(
                    chantless ? "message.inkwright.tally.line.chantless" : "message.inkwright.tally.line",
                            name.m_6881_().m_130940_(ChatFormatting.GOLD),
                            held.getValue(),
                            Math.round(mastery.circleFactor(held.getKey()) * 100))
                    .m_130940_(chantless ? ChatFormatting.AQUA : ChatFormatting.GRAY), false);
        }
    }

    /** Plays a notch sound if the wright carries a tally stick anywhere in the inventory. */
    public static void notch(ServerPlayer wright) {
        // If no stick is carried there is no sound and nothing else happens.
        if (!carries(wright)) return;
        wright.m_9236_().m_5594_(null, wright.m_20183_(), SoundEvents.f_12634_,
                SoundSource.PLAYERS, 0.9F, 1.6F);
    }

    private static boolean carries(Player player) {
        // Every slot up to m_6643_ is checked in turn, and the scan stops at the first stick
        // found.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
            if (player.m_150109_().m_8020_(slot).m_41720_() instanceof TallyStickItem) return true;
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is fixed and does not reflect the holder's ranks.
        tooltip.add(Component.m_237115_("tooltip.inkwright.tally.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.tally.drawn")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
