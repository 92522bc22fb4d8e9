/*
 * Lets an initiated player spend Weft on a swing that strikes a living entity along their look
 * that they cannot see. The Weft use and the damage happen only on the side where f_46443_ is
 * false. A swing first passes the cooldown, initiation and Weft checks, then charges COST Weft
 * unless the pool is infinite and sends the updated pool through InkwrightNetwork. After that it
 * damages the stack, starts the cooldown and asks unseen for a target. unseen picks the hidden
 * entity whose grown box the eye ray meets closest to the eyes. That entity takes damage equal to
 * the player's value of the attribute that the main-hand modifier raises by BASE_DAMAGE.
 */
package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Blindstamp: a witchbreaker that spends Weft on each swing and strikes the
 * nearest living thing along the wielder's look that the wielder has no line of
 * sight to. Only initiated players can use it.
 */
public class BlindstampItem extends Item {

    /** Weft spent per swing. */
    public static final float COST = 10F;
    /** How far along the look the strike reaches */
    public static final double DEPTH = 6.0D;

    /** Cooldown in ticks after a swing, or after a swing that could not be paid */
    private static final int COOLDOWN = 30;
    /**
     * The main-hand modifier adds this to the attribute the strike reads as its damage, and adds
     * SWING to the second attribute.
     */
    private static final double BASE_DAMAGE = 4.0D;
    private static final double SWING = -3.2D;
    /** How far each candidate's box is grown before testing it against the look */
    private static final double GIRTH = 0.5D;

    public BlindstampItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Weft, cooldown, stack and target are all handled past this return, so the f_46443_ side
        // changes none of them.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(held);
        // A swing while this item is still on the cooldown tracker fails before any check or cost.
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(held);

        // initiated also returns false for a player without the Initiation capability, so such a
        // player is refused here too.
        if (!initiated(player)) {
            say(player, "message.inkwright.blindstamp.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // A player with no Weft capability fails with no message, sound or cooldown.
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        // An infinite pool skips the affordability test. A finite pool that cannot afford COST
        // still starts the cooldown, so repeated clicks on a dry pool give one refusal every
        // COOLDOWN ticks.
        if (!weft.isInfinite() && !weft.canAfford(COST)) {
            say(player, "message.inkwright.blindstamp.dry", ChatFormatting.DARK_AQUA);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.5F, 1.3F);
            player.m_36335_().m_41524_(this, COOLDOWN);
            return InteractionResultHolder.m_19100_(held);
        }

        // Weft is paid before the swing commits, whether or not anything is struck
        if (!weft.isInfinite()) {
            // Only a finite pool is charged, and only a ServerPlayer is sent the updated pool.
            weft.spend(COST);
            if (player instanceof ServerPlayer wright) InkwrightNetwork.syncTo(wright, weft);
        }

        // Each paid swing costs the stack 1 damage. The cooldown and hand swing follow before
        // targeting, so they apply even when nothing is struck.
        held.m_41622_(1, player, owner -> owner.m_21190_(hand));
        player.m_36335_().m_41524_(this, COOLDOWN);
        player.m_21011_(hand, true);

        LivingEntity struck = unseen(level, player);
        // With no hidden target the Weft stays spent, yet the call still returns the same result
        // as a hit.
        if (struck == null) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12201_, SoundSource.PLAYERS, 0.8F, 0.6F);
            say(player, "message.inkwright.blindstamp.nothing", ChatFormatting.GRAY);
            return InteractionResultHolder.m_19096_(held);
        }

        // Reading the live attribute value means any other modifiers on the player count toward
        // the blow, not just BASE_DAMAGE.
        float blow = (float) player.m_21133_(Attributes.f_22281_);
        struck.f_19802_ = 0;
        struck.m_6469_(level.m_269111_().m_269075_(player), blow);
        level.m_6263_(null, struck.m_20185_(), struck.m_20186_(), struck.m_20189_(),
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.6F, 1.4F);
        say(player, "message.inkwright.blindstamp.landed", ChatFormatting.AQUA);
        return InteractionResultHolder.m_19096_(held);
    }

    /**
     * The nearest living, pickable thing along the look, out to {@link #DEPTH},
     * that the player has no line of sight to. Each candidate's box is grown by
     * {@link #GIRTH} for the test.
     */
    @Nullable
    private static LivingEntity unseen(Level level, Player player) {
        Vec3 eye = player.m_146892_();
        // The look is normalised before scaling, so the ray is exactly DEPTH long, 6 units,
        // whatever the look vector's length.
        Vec3 end = eye.m_82549_(player.m_20154_().m_82541_().m_82490_(DEPTH));

        LivingEntity best = null;
        double bestAt = Double.MAX_VALUE;

        // The query box spans eye to end and is grown by 1.5 on every side, so bodies beside the
        // ray are gathered. The filter keeps live, pickable living entities that the player has no
        // line of sight to.
        List<Entity> candidates = level.m_6249_(player,
                new AABB(eye, end).m_82400_(1.5D),
                candidate -> candidate instanceof LivingEntity
                        && candidate.m_6084_() && candidate.m_6087_()
                        && !player.m_142582_(candidate));
        for (Entity candidate : candidates) {
            // A candidate passes only if the eye-to-end segment meets its box grown by GIRTH, so
            // thin bodies near the ray still count.
            Optional<Vec3> touch = candidate.m_20191_().m_82400_(GIRTH).m_82371_(eye, end);
            // no hit along the look
            if (touch.isEmpty()) continue;
            // Distance runs from the eye to the meeting point. The strict comparison keeps the
            // earlier candidate on a tie.
            double distance = eye.m_82554_(touch.get());
            if (distance < bestAt) {
                bestAt = distance;
                best = (LivingEntity) candidate;
            }
        }
        // This is null when no candidate's grown box meets the segment.
        return best;
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(Initiation::isInitiated)
                .orElse(false);
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        player.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.getAttributeModifiers(slot, stack);
        }
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(
                        f_41374_, "Blindstamp", BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(
                        f_41375_, "Blindstamp", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                        TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.inkwright.blindstamp.trade",
                (int) COST, (int) DEPTH).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.blindstamp.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // The re-equip animation plays only on a slot change or a change of item, so changes
        // within the same item's stack do not replay it.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
