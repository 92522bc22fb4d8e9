/*
 * Stores a Diagram on an item tag and casts it through CastAttempt.perform when the item is used.
 * Use on a block casts at a point offset from the clicked face; use in the air casts at the
 * player's position. Both paths cast only on the server, show any error message, and consume the
 * use whether the cast succeeded or not. The tooltip tells blank, invalid and readable diagrams
 * apart, and for readable ones lists the parts, cost and ring count.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Diagram;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A carrier with a written {@link Diagram}; using it casts the diagram, at the clicked surface
 * or at the player's position.
 */
public class InscribedDiagramItem extends Item {

    /**
     * Whether this key is present is the only thing isBlank checks.
     */
    private static final String TAG_DIAGRAM = "Diagram";

    public InscribedDiagramItem(Properties properties) {
        super(properties);
    }

    /** A carrier holding a written working. */
    public static ItemStack of(Diagram diagram) {
        ItemStack stack = new ItemStack(ModItems.INSCRIBED_DIAGRAM.get());
        // Creates the tag if missing and stores the diagram's own saved compound under this key.
        stack.m_41784_().m_128365_(TAG_DIAGRAM, diagram.save());
        return stack;
    }

    public static Diagram read(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // No tag gives Diagram.empty(); a tag without the key passes an empty compound to
        // Diagram.load, so callers always get a Diagram, never null.
        return tag == null ? Diagram.empty() : Diagram.load(tag.m_128469_(TAG_DIAGRAM));
    }

    public static boolean isBlank(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(TAG_DIAGRAM);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The client only acknowledges the use; the cast runs on the server with the server level.
        if (level.f_46443_) {
            return InteractionResult.m_19078_(true);
        }
        Diagram diagram = read(context.m_43722_());
        Vec3 lipAt = CastAttempt.offsetFromSurface(context.m_43720_(), context.m_43719_());
        // The stack is cast as whatever read returned; a blank stack is not rejected here but
        // handed to perform like any other.
        CastAttempt.Result result = CastAttempt.perform((ServerLevel) level, player, diagram, lipAt,
            context.m_43722_());
        String error = CastAttempt.message(result);
        if (error != null) {
            // Any non-null message is shown on the action bar, and the use is consumed either way.
            player.m_5661_(Component.m_237115_(error), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        Diagram diagram = read(stack);
        // Casts from the player's position, since there is no clicked surface.
        CastAttempt.Result result = CastAttempt.perform((ServerLevel) level, player, diagram,
            player.m_20182_(), stack);
        String error = CastAttempt.message(result);
        if (error != null) {
            player.m_5661_(Component.m_237115_(error), true);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (isBlank(stack)) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.diagram.blank")
                .m_130940_(ChatFormatting.GRAY));
            return;
        }
        Diagram diagram = read(stack);
        // A written but invalid diagram shows only the unreadable line, with no parts or cost.
        if (!diagram.isValid()) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.unreadable")
                .m_130940_(ChatFormatting.DARK_RED));
            return;
        }
        tooltip.add(Component.m_237115_(diagram.bearing().translationKey())
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(diagram.verb().translationKey())
            .m_130940_(ChatFormatting.GRAY));
        for (Temper temper : diagram.tempers()) {
            tooltip.add(Component.m_237115_(temper.translationKey())
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Cost uses a multiplier of 1, with no accuracy scaling.
        float cost = CostFormula.finalCost(diagram, 1f);
        tooltip.add(Component.m_237110_("tooltip.inkwright.cost", new Object[]{String.format("%.1f", cost)})
            .m_130940_(ChatFormatting.DARK_AQUA));
        // Ring count is two plus one per temper, so a diagram with three tempers shows 5 rings.
        tooltip.add(Component.m_237110_("tooltip.inkwright.rings", new Object[]{2 + diagram.tempers().size()})
            .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
