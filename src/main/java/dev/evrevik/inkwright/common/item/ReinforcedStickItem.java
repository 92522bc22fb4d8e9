/*
 * Defines an aura-coated stick whose main-hand damage scales with Aura.strength and which, at 12
 * or more charge, can be held and released to launch a ReinforcedStickEntity. Charge lives on the
 * stack and is read and spent through Aura. A throw spends 12 from a one-item stack handed to the
 * entity. Each melee hit spends 3, and uncoat swaps the item for a plain stick when that spend
 * returns true. m_7203_ gates the hold on charge, and m_5551_ rechecks charge and wind-up time at
 * release.
 */
package dev.evrevik.inkwright.common.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.InstrumentClient;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraHooks;
import dev.evrevik.inkwright.common.aura.AuraObjects;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * A stick coated with aura. Its melee damage grows with the coating's strength, and with enough
 * charge it can be held and thrown like a spear.
 */
public class ReinforcedStickItem extends Item {

    /** Ticks the owner holds the spear before it will leave the hand. */
    private static final int WIND_UP = 8;

    /** Damage of the bare stick. */
    private static final double BASE_DAMAGE = 3.0;
    /** Added per unit of coating strength. */
    private static final double COATED_DAMAGE = 4.0;
    /** Attack speed modifier. */
    private static final double SWING = -2.6;

    public ReinforcedStickItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // This is a ceiling rather than a timed use: m_5551_ subtracts the remaining ticks from
        // this same value to learn how long the stick was held, so the two must stay in step.
        return 72_000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A throw needs 12 charge.
        if (Aura.charge(stack) < 12) {
            // Whatever f_46443_ is, the result is m_19100_ and m_6672_ is never reached; the
            // refusal message is only sent when f_46443_ is false.
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237110_("message.inkwright.aura.too_thin", 12)
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Released: throw the spear, spending charge on the thrown copy. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity holder, int remaining) {
        if (!(holder instanceof Player player)) return;
        // Ticks held is m_8105_ minus remaining: a release at remaining 71,995 gives 72,000 −
        // 71,995 = 5, under WIND_UP of 8, so nothing is thrown and nothing is learned.
        if (m_8105_(stack) - remaining < WIND_UP) return;
        // Charge is checked again at release because it can have changed since m_7203_ let the
        // hold start.
        if (Aura.charge(stack) < 12) return;

        if (!level.f_46443_) {
            // The entity gets the result of m_41777_ set to a count of 1 with 12 charge spent on
            // it, not the held stack, which is only shrunk further down.
            ItemStack thrown = stack.m_41777_();
            thrown.m_41764_(1);
            Aura.spend(thrown, 12);

            ReinforcedStickEntity flying = new ReinforcedStickEntity(level, player, thrown);
            flying.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, 2.4f, 1.0f);
            // The same f_35937_ flag decides both this pickup rule and, below, whether the held
            // stack is shrunk, so the two must be changed together.
            flying.f_36705_ = player.m_150110_().f_35937_
                    ? AbstractArrow.Pickup.CREATIVE_ONLY
                    : AbstractArrow.Pickup.ALLOWED;
            level.m_7967_(flying);

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 0.9f, 1.35f);

            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }

        // Learning happens after a server-side throw, and only when AuraSelf.of finds data for the
        // player; sync is called after learn so it carries the 2.0 just gained.
        if (!level.f_46443_ && player instanceof ServerPlayer wright) {
            AuraSelf aura = AuraSelf.of(wright);
            if (aura != null) {
                aura.learn(2.0f);
                AuraHooks.sync(wright);
            }
        }
        // The stat is awarded for both values of f_46443_, on every release that got past the
        // three guards.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    /**
     * Every hit teaches the blow and spends a little charge; once the charge is used up the
     * coating comes off.
     */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity holder) {
        // Only a ServerPlayer wielder teaches the blow; the strike effect additionally needs a
        // coated stack and a ServerLevel.
        if (holder instanceof ServerPlayer wright) {
            AuraObjects.teachBlow(wright);
            if (Aura.isCoated(stack) && wright.m_9236_() instanceof ServerLevel level) {
                Sfx.vfx(level, "aura_strike", target.m_20191_().m_82399_(), wright.m_20154_(), 1.0f);
            }
        }
        // spend runs for every holder, but only a Player can be uncoated; a true result with a
        // non-player holder leaves the stack as it is.
        if (Aura.spend(stack, 3) && holder instanceof Player player) {
            uncoat(player, stack);
        }
        return true;
    }

    /**
     * The stick is run dry: the coated item is consumed and a plain stick is given back.
     */
    public static void uncoat(Player player, ItemStack stack) {
        // Shrinks the given stack by one and adds a single new item to the inventory, so from a
        // stack of three coated sticks two stay coated.
        stack.m_41774_(1);
        player.m_150109_().m_150079_(new ItemStack(Items.f_42398_));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.6f);
        // The sound is played on any level, the visual effect only when the player's level is a
        // ServerLevel.
        if (player.m_9236_() instanceof ServerLevel level) {
            Sfx.vfx(level, "aura_spent", AuraObjects.hand(player), player.m_20154_(), 1.0f);
        }
        player.m_5661_(Component.m_237115_("message.inkwright.aura.spent").m_130940_(ChatFormatting.GRAY), true);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Other slots fall back to the base item's modifiers, so the damage and swing values apply
        // only in the main hand.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        // Damage is 3.0 + 4.0 × strength: strength 0.5 gives 5.0, strength 0 gives 3.0.
        double damage = BASE_DAMAGE + COATED_DAMAGE * Aura.strength(stack);
        // The map is built anew on every call from the current strength, so damage follows the
        // coating with no cached state.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(
                        f_41374_, "Aura coating", damage, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(
                        f_41375_, "Aura coating", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return Aura.isCoated(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Charge above 12 picks AQUA: 13 shows AQUA while exactly 12, the throw cost, shows
        // DARK_AQUA. Strength shows as a rounded percentage, so 0.456 displays 46.
        int charge = Aura.charge(stack);
        lines.add(Component.m_237110_("tooltip.inkwright.aura.coating", Math.round(Aura.strength(stack) * 100.0f))
                .m_130940_(charge > 12 ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.aura.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Charge changes on the same item must not restart the hand's equip animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // A stack whose charge changed in place keeps the same item in the same slot, giving false
        // here.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // DistExecutor reaches the InstrumentClient hook only on Dist.CLIENT, so a dedicated
        // server never calls it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InstrumentClient.attachAura(consumer));
    }
}
