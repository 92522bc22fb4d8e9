package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.CarrierItems;
import dev.evrevik.inkwright.common.spell.CastAttempt;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The carried focus: held in the off-hand, it adds one rune ring to
 * an inscription, at the cost of one ink. The focus itself is not
 * consumed, and without ink it adds nothing.
 */
public class CarriedFocusItem extends Item {

    public static final int MAX_RUNE_RINGS = 6;

    public CarriedFocusItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Rings inscribable for this player: a focus in the off-hand adds
     * one, below the ceiling, if ink can be spent. No ink, no ring.
     */
    public static int ringsFor(ServerPlayer wright, int base) {
        // The ceiling and the off-hand are checked before looking for ink, so a player at six
        // rings or without a focus in the off-hand spends nothing. A base above six is returned
        // unchanged.
        if (base >= MAX_RUNE_RINGS
                || !wright.m_21206_().m_150930_(CarrierItems.CARRIED_FOCUS.get())) {
            return base;
        }
        int slot = CastAttempt.findInk(wright);
        if (slot < 0) {
            return base;
        }
        // Every call spends one ink, so calling this twice for one inscription charges twice. For
        // example, a base of 3 with a focus and ink gives 4.
        wright.m_150109_().m_8020_(slot).m_41774_(1);
        wright.m_5661_(Component.m_237115_("message.inkwright.focus.inked")
                .m_130940_(ChatFormatting.DARK_AQUA), true);
        return base + 1;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.focus.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.focus.cost").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
