package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * An awl that drives a second blow through the seam of whatever it hits.
 *
 * <p>A hit by an initiate cuts {@link #COST} Weft and deals a second blow of
 * {@link #PIERCE} damage. Without enough Weft the second blow doesn't happen,
 * and it says so.
 */
public class SeamAwlItem extends Item {

    /** Weft one bite of seam costs. */
    public static final float COST = 7f;

    /** The damage the second blow carries once the seam opens. */
    public static final float PIERCE = 5f;

    private static final double BASE_DAMAGE = 1.0;
    private static final double SWING = -2.2;

    public SeamAwlItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        Level level = attacker.m_9236_();
        // Every path returns true, including the early ones, so the hit always counts as a normal
        // hit.
        if (level.f_46443_ || !(attacker instanceof Player player)) return true;

        // Durability is paid before the initiation and Weft checks, so uninitiated and dry hits
        // still wear the awl.
        stack.m_41622_(1, attacker, h -> h.m_21166_(EquipmentSlot.MAINHAND));

        // A bite of seam by someone who isn't initiated: the blow lands and the
        // awl does nothing more. No Weft, no trick.
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.seam_awl.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return true;
        }

        Weft cap = player.getCapability(WeftCapability.WEFT).orElse(null);
        // With no Weft capability the awl does nothing more and says nothing.
        if (cap == null) return true;

        // An infinite pool skips both the affordability check and the spend.
        if (!cap.isInfinite() && !cap.canAfford(COST)) {
            player.m_5661_(Component.m_237115_("message.inkwright.seam_awl.dry")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.4f, 1.6f);
            return true;
        }

        if (!cap.isInfinite()) {
            cap.spend(COST);
            if (player instanceof ServerPlayer serverPlayer) {
                // The new pool is sent after spending so the client's shown Weft follows the
                // server's.
                InkwrightNetwork.syncTo(serverPlayer, cap);
            }
        }

        // The vanilla hit already landed; clear the hurt immunity for a second blow.
        target.f_19802_ = 0;
        // PIERCE (5) lands as a separate blow on top of the regular hit, with the player as the
        // damage source.
        target.m_6469_(level.m_269111_().m_269104_(player, player), PIERCE);

        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144245_, SoundSource.PLAYERS, 0.8f, 1.9f);
        return true;
    }

    private static boolean initiated(Player player) {
        // A player without the Initiation capability counts as uninitiated.
        return player.getCapability(Initiation.INITIATION)
                .map(h -> h.isInitiated()).orElse(false);
    }

    // ---------------------------------------------------------------- behaviour

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> m = ImmutableMultimap.builder();
        m.put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                "Seam Awl", BASE_DAMAGE, AttributeModifier.Operation.ADDITION));
        m.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                "Seam Awl", SWING, AttributeModifier.Operation.ADDITION));
        return m.build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The tooltip rounds the float constants, showing 7 and 5.
        lines.add(Component.m_237110_("tooltip.inkwright.seam_awl.trade",
                Math.round(COST), Math.round(PIERCE)).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.seam_awl.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Durability and tag changes don't replay the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}
