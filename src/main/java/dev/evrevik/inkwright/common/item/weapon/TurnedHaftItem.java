package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.CostFormula;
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
 * The Turned haft: used by an initiated wright, it spends Weft to cast the Turning and raises a
 * guard for a short window. While the guard is up the haft deals no bonus damage, swings slower
 * and glows; the guard drops on its own once the window ends.
 */
public class TurnedHaftItem extends Item {

    /** The multiplier on the Turning's cost when it is cast through the haft. */
    public static final float MACHINE_SURCHARGE = 1.45f;

    /** How long the guard stays up, in ticks. */
    public static final int GUARD_TICKS = 100; // 5 s

    /** The cooldown after a guard is raised, in ticks. It starts with the guard window. */
    public static final int COOLDOWN = 140; // 7 s

    private static final String TAG = "inkwright:turned_haft";
    private static final String GUARD_UNTIL = "guardUntil";

    private static final double BASE_DAMAGE = 5.0;
    private static final double SWING = -2.8;
    private static final double GUARDING_DAMAGE = 0.0;
    private static final double GUARDING_SWING = -3.2;

    /** The spell the haft casts. */
    public static Spell figure() {
        return ModSpells.TURNING;
    }

    public TurnedHaftItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);
        if (!(player instanceof ServerPlayer wright)) return InteractionResultHolder.m_19098_(stack);

        // A stack on cooldown fails silently, before initiation or Weft are checked.
        if (wright.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);

        if (!Initiation.isInitiated(wright)) {
            say(wright, "message.inkwright.turned_haft.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }

        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(stack);

        // Priced before anything runs.
        float cost = cost();
        if (!weft.canAfford(cost)) {
            say(wright, "message.inkwright.turned_haft.dry", ChatFormatting.DARK_AQUA);
            // A short cooldown on denial, so an empty pool can't be retried every tick.
            wright.m_36335_().m_41524_(this, GUARD_TICKS);
            return InteractionResultHolder.m_19100_(stack);
        }

        // An infinite pool casts without paying, but it still raises the guard and starts the
        // cooldown below.
        if (!weft.isInfinite()) weft.spend(cost);

        ServerLevel server = wright.m_284548_();
        Spell figure = figure();

        SubArts.begin(wright, figure);
        // The finally block makes SubArts.end run even if the cast throws, so the begin/end pair
        // stays balanced.
        try {
            Casting.perform(figure.toDiagram(List.of()), server, wright, wright.m_20182_());
        } finally {
            SubArts.end();
        }
        // Runs only when perform returns normally; a throwing cast skips it and never raises the
        // guard.
        SubArts.afterCast(wright, figure);

        // Raise the guard and start the cooldown.
        stack.m_41698_(TAG).m_128356_(GUARD_UNTIL, server.m_46467_() + GUARD_TICKS);
        // COOLDOWN outlasts GUARD_TICKS by 40 ticks, so a new guard can't be raised until about 2
        // s after the last one drops.
        wright.m_36335_().m_41524_(this, COOLDOWN);

        server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.7f, 0.7f);

        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_) return;

        CompoundTag data = stack.m_41737_(TAG);
        if (data == null || !data.m_128441_(GUARD_UNTIL)) return;

        // The tag is removed only once game time reaches guardUntil, and guarding() reads true
        // until then.
        if (level.m_46467_() < data.m_128454_(GUARD_UNTIL)) return;

        // The tag is cleared for any holder, but only a ServerPlayer is told.
        data.m_128473_(GUARD_UNTIL);
        if (entity instanceof ServerPlayer wright) {
            say(wright, "message.inkwright.turned_haft.fell", ChatFormatting.GRAY);
        }
    }

    /** Whether the guard is currently up on this stack. */
    public static boolean guarding(ItemStack stack) {
        CompoundTag data = stack.m_41737_(TAG);
        // Only the key's presence decides this, not the stored time, so the guard reads as up
        // until the tag is removed.
        return data != null && data.m_128441_(GUARD_UNTIL);
    }

    /** The Weft cost of a guard: the Turning's own cost, with the surcharge. */
    public static float cost() {
        // Worked numbers: a base cost of 10 becomes 14.5, which the tooltip rounds to 15. The
        // price is recomputed on every call.
        return CostFormula.finalCost(figure().toDiagram(List.of()), 1f) * MACHINE_SURCHARGE;
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting colour) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        // The modifiers read the stack's tag, so damage drops from 5 to 0 and swing from -2.8 to
        // -3.2 while the guard is up.
        boolean guarding = guarding(stack);
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
            .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Turned bore", guarding ? GUARDING_DAMAGE : BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
            .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Turned bore", guarding ? GUARDING_SWING : SWING, AttributeModifier.Operation.ADDITION))
            .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Tied to the guard tag, so this flips as soon as the tag is written or cleared.
        return guarding(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_(guarding(stack) ? "tooltip.inkwright.turned_haft.up" : "tooltip.inkwright.turned_haft.cold",
            Math.round(cost())).m_130940_(guarding(stack) ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.turned_haft.trade").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.turned_haft.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Writing or clearing guardUntil doesn't replay the re-equip animation; only a slot or
        // item change does.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}
