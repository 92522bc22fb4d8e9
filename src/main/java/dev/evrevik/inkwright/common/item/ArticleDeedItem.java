/*
 * Lets a held deed start the filing of the one Article it was built with. Using it in the air or
 * on a block calls Filing.begin on the server with the player, that article and whether the player
 * is sneaking. The tooltip spells out the article's name, terms and discount, and deedPath derives
 * the item's registry path from the same article.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.article.Filing;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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

import org.jetbrains.annotations.Nullable;

/**
 * A deed for one article. Using it, in the air or on a block, begins
 * filing that article for the player; sneaking is passed along to the
 * filing.
 */
public class ArticleDeedItem extends Item {

    /**
     * Set once by the constructor; every use and every tooltip line reads this same article.
     */
    private final Article article;

    public ArticleDeedItem(Properties properties, Article article) {
        super(properties);
        this.article = article;
    }

    public Article article() {
        return article;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack deed = player.m_21120_(hand);
        // Filing runs only on the logical server and only for a ServerPlayer, so the client half
        // of the same click does nothing but report its result.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            Filing.begin(serverPlayer, article, player.m_6144_());
        }
        // Success on the client and consume on the server, so the hand swings without the stack
        // being changed here.
        return InteractionResultHolder.m_19092_(deed, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // With no player in the context there is no one to file for, so the click passes on.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!context.m_43725_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            Filing.begin(serverPlayer, article, player.m_6144_());
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(article.translationKey()).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.inkwright.deed.terms." + article.path())
                .m_130940_(ChatFormatting.GRAY));
        // The discount is formatted with two decimals under Locale.ROOT, so 0.5 shows as 0.50 with
        // a dot whatever the game language.
        tooltip.add(Component.m_237110_("tooltip.inkwright.deed.benefit",
                String.format(Locale.ROOT, "%.2f", article.discount()))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.deed.file")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.deed.revoke")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** The item path for an article's deed. */
    public static String deedPath(Article article) {
        // For an article whose path is charter this gives deed_charter; the terms tooltip key is
        // built from the same path.
        return "deed_" + article.path();
    }
}
