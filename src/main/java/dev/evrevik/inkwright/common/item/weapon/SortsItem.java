package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.Comparator;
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
 * Sorts — a melee weapon that, on a hit by an initiated player, also strikes
 * up to {@value #MAX_LINKS} living things of the target's type that stand within
 * {@value #RADIUS} blocks of it and that it can see, nearest first. Each extra
 * strike deals the player's attack damage, ignores hurt cooldown and costs
 * {@value #LINK_COST} weft.
 */
public class SortsItem extends Item {

    /** Weft cost per linked entity. */
    public static final float LINK_COST = 5f;

    /** Most entities linked per hit. */
    public static final int MAX_LINKS = 4;

    /** Search radius around the target for same-type entities. */
    public static final double RADIUS = 12.0;

    private static final double BASE_DAMAGE = 3.0;
    /** Attack-speed modifier added while held in the main hand. */
    private static final double SWING = -2.4;

    public SortsItem(Properties properties) { super(properties); }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        Level level = attacker.m_9236_();
        // Non-player attackers, and the side where f_46443_ is true, get the plain hit with no
        // wear, linking, weft or messages.
        if (level.f_46443_ || !(attacker instanceof Player player)) return true;

        // every hit wears the item, linked or not
        stack.m_41622_(1, attacker, s -> s.m_21166_(EquipmentSlot.MAINHAND));

        // Uninitiated players still wear the item and still deal the normal hit; only the linking
        // is refused.
        if (!initiated(player)) { say(player, "message.inkwright.sorts.dead", ChatFormatting.DARK_GRAY); return true; }

        Weft weft = player.getCapability(WeftCapability.WEFT).resolve().orElse(null);
        // Without a weft capability the hit stays plain and silent.
        if (weft == null) return true;

        List<LivingEntity> kin = kin(level, player, target);
        if (kin.isEmpty()) { say(player, "message.inkwright.sorts.alone", ChatFormatting.GRAY); return true; }

        // Whole links only, capped at MAX_LINKS. For example, 12 weft gives floor(12 / 5) = 2
        // links, and 4.9 weft gives 0. Infinite weft always allows the full cap.
        int affordable = weft.isInfinite() ? MAX_LINKS : Math.min(MAX_LINKS, (int) Math.floor(weft.current() / LINK_COST));
        if (affordable <= 0) {
            say(player, "message.inkwright.sorts.dry", ChatFormatting.DARK_AQUA);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12088_, SoundSource.PLAYERS, 0.4f, 1.5f);
            return true;
        }

        // strike each linked entity with the player's attack damage, clearing its hurt cooldown first
        int links = Math.min(affordable, kin.size());
        // Read once before the loop, so every linked entity takes the same amount.
        float blow = (float) player.m_21133_(Attributes.f_22281_);
        for (int i = 0; i < links; i++) {
            LivingEntity linked = kin.get(i);
            linked.f_19802_ = 0;
            linked.m_6469_(level.m_269111_().m_269075_(player), blow);
            level.m_6263_(null, linked.m_20185_(), linked.m_20186_(), linked.m_20189_(), SoundEvents.f_11744_, SoundSource.PLAYERS, 0.7f, 1.4f);
        }
        if (!weft.isInfinite()) {
            // Charged once for the links actually struck, not for the number affordable. For
            // example, 3 links cost 15.
            weft.spend(LINK_COST * links);
            // Only a ServerPlayer gets the updated weft pushed to it.
            if (player instanceof ServerPlayer sp) InkwrightNetwork.syncTo(sp, weft);
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, 1.2f);
        say(player, "message.inkwright.sorts.joined", ChatFormatting.AQUA, links);
        return true;
    }

    /** Living things of the target's type near it that it can see, excluding the player, nearest first. */
    private static List<LivingEntity> kin(Level level, Player player, LivingEntity target) {
        // Matches the exact entity type of the target, and skips the target itself and the player.
        // The target must also pass m_142582_ toward each candidate.
        List<LivingEntity> kin = new ArrayList<>(level.m_6443_(LivingEntity.class,
                target.m_20191_().m_82400_(RADIUS),
                e -> e != target && e != player && e.m_6084_()
                        && e.m_6095_() == target.m_6095_()
                        && target.m_142582_(e)));
        // Sorted by squared distance to the target, which gives the same order as true distance.
        kin.sort(Comparator.comparingDouble(target::m_20280_));
        return kin;
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
    }

    private static void say(Player player, String key, ChatFormatting colour, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(colour), true);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Other slots keep the default modifiers, so the damage and swing values apply only in the
        // main hand.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Sorts", BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Sorts", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.inkwright.sorts.trade", (int) LINK_COST, MAX_LINKS, (int) RADIUS)
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.sorts.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Compares only the item, so wear from each hit on the same stack does not replay the
        // re-equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
