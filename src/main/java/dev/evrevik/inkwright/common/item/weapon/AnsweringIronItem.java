/*
 * Charges an iron bar by holding use, then spends that charge to strike back at whoever hurts the
 * holder. Use begins a hold only while the bar is uncharged, and on the server only for an
 * initiated wright. Releasing after at least WIND_UP ticks costs CHARGE_COST weft and sets a
 * boolean in the stack's tag. The Hooks listener reacts to each hurt: it stops any wind-up in
 * progress, then discharges a charged bar from either hand at a living attacker. The static
 * answering flag is raised around that strike so hurts it causes cannot set off another discharge.
 */
package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The answering iron: an iron bar an initiated wright charges by holding use for
 * {@link #WIND_UP} ticks, paying {@link #CHARGE_COST} weft.
 *
 * While a charged bar is held, the {@link Hooks} answer any hurt from a living attacker
 * by spending the charge and striking the attacker with the {@code CLOSING_HAND} figure
 * through {@code Casting.strike}, inside a {@code SubArts} briefing.
 */
public class AnsweringIronItem extends Item {
    /** What charging the bar costs the wright. */
    public static final float CHARGE_COST = 22.0F;
    /** Ticks the bar must be held before it takes a charge. */
    public static final int WIND_UP = 30;

    /**
     * The charge lives in its own sub-tag of the stack, so a fresh stack with no tag reads as
     * uncharged.
     */
    private static final String TAG = "inkwright:answering";
    private static final String CHARGED = "charged";

    private static final double BASE_DAMAGE = 4.0;
    private static final double SWING = -2.9;

    public static Spell figure() {
        return ModSpells.CLOSING_HAND;
    }

    public AnsweringIronItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The hold time below is measured against this value, so the two must stay in step.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client only starts the use animation, and skips it for a charged bar; every outcome
        // that changes state is decided on the server.
        if (level.f_46443_) {
            if (!isCharged(held))
                player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(held);
        }
        if (isCharged(held)) {
            say(player, "message.inkwright.answering_iron.loaded", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!Initiation.isInitiated(player)) {
            say(player, "message.inkwright.answering_iron.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity holder, int remaining) {
        if (level.f_46443_ || !(holder instanceof Player player))
            return;
        // The ticks held are the use duration minus what remains; for example, remaining 71975
        // gives 25, which is short of 30 and only sends the early message, while remaining 71960
        // gives 40 and charges. A release at 0 ticks sends nothing.
        int held = m_8105_(stack) - remaining;
        if (held < WIND_UP) {
            if (held > 0 && !isCharged(stack))
                say(player, "message.inkwright.answering_iron.early", ChatFormatting.GRAY);
            return;
        }
        // Charge and initiation are checked again at release, so an already charged bar is never
        // billed a second time.
        if (isCharged(stack) || !Initiation.isInitiated(player))
            return;
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null)
            return;
        if (!weft.canAfford(CHARGE_COST)) {
            say(player, "message.inkwright.answering_iron.dry", ChatFormatting.DARK_AQUA);
            return;
        }
        // An infinite weft must still pass canAfford above, but it pays nothing here.
        if (!weft.isInfinite())
            weft.spend(CHARGE_COST);
        stack.m_41698_(TAG).m_128379_(CHARGED, true);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.45F, 1.7F);
        say(player, "message.inkwright.answering_iron.set", ChatFormatting.AQUA);
    }

    public static boolean isCharged(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128471_(CHARGED);
    }

    /** Spend the bar's charge and strike the attacker with the bound figure. */
    private static void discharge(ServerPlayer wright, ItemStack bar, LivingEntity attacker) {
        // The charge is cleared before the strike, so the bar stays spent even if the strike
        // throws.
        bar.m_41698_(TAG).m_128379_(CHARGED, false);
        Spell figure = figure();
        ServerLevel level = wright.m_284548_();
        // clear the attacker's hurt immunity so the strike lands
        attacker.f_19802_ = 0;
        // The flag is raised before the briefing opens and lowered in finally, so an exception
        // from strike still closes the briefing and re-enables answers.
        answering = true;
        SubArts.begin(wright, figure);
        try {
            Casting.strike(figure.toDiagram(List.of()), level, wright, attacker, attacker.m_20182_());
        } finally {
            SubArts.end();
            answering = false;
        }
        // This runs only when strike returns normally, since it sits outside the finally block.
        SubArts.afterCast(wright, figure);
        level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_12516_, SoundSource.PLAYERS, 0.7F, 1.3F);
        wright.m_5661_(Component.m_237115_("message.inkwright.answering_iron.answered")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** True while a discharge's own cast is live, so a nested hurt cannot re-throw. */
    private static boolean answering;

    /** The held answering iron, if the wright bears one charged. */
    @Nullable
    private static ItemStack heldCharged(Player player) {
        // Hands are visited main hand first, then off hand, and only the first charged bar found
        // is returned, so a single hurt spends at most one charge.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41720_() instanceof AnsweringIronItem && isCharged(held))
                return held;
        }
        return null;
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        if (player instanceof ServerPlayer wright)
            wright.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND)
            return super.getAttributeModifiers(slot, stack);
        // In the main hand these two modifiers replace whatever the superclass would give. With a
        // player's base attack damage of 1.0 and base speed of 4.0, the bar deals 5.0 at 1.1
        // swings per second.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                        "Iron bar", BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                        "Iron bar", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // A charged bar shows the enchantment glint.
        return isCharged(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_(isCharged(stack)
                        ? "tooltip.inkwright.answering_iron.loaded"
                        : "tooltip.inkwright.answering_iron.empty",
                (int) CHARGE_COST)
                .m_130940_(isCharged(stack) ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.answering_iron.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.answering_iron.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Writing the charge flag changes the stack's NBT, so without this check each charge or
        // discharge would replay the raise animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    /**
     * Answer on a hurt: a hurt interrupts a bar being wound up, and a held charged bar is
     * discharged at a living attacker other than the wright. The blow itself is still taken.
     */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Hooks {
        private Hooks() {
        }

        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            // The answering check comes first, so hurts produced by a discharge's own strike
            // return before anything else runs.
            if (answering || event.getEntity().m_9236_().f_46443_)
                return;
            if (!(event.getEntity() instanceof ServerPlayer wright))
                return;
            // This interrupts a wind-up even when no charged bar is held, and it uses the item
            // currently being used, which may be in either hand.
            if (wright.m_6117_() && wright.m_21211_().m_41720_() instanceof AnsweringIronItem) {
                wright.m_5810_();
                wright.m_5661_(Component.m_237115_("message.inkwright.answering_iron.jarred")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            ItemStack bar = heldCharged(wright);
            if (bar == null)
                return;
            Entity source = event.getSource().m_7639_();
            // A blow with no living source, such as a fall, or one the wright deals to themselves,
            // leaves the charge in place. The event is never cancelled, so the damage is still
            // taken.
            if (source instanceof LivingEntity attacker && attacker != wright)
                discharge(wright, bar, attacker);
        }
    }
}
