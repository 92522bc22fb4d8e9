package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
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
 * A boring engine: the frame holds one spell figure and recasts it. Its honest
 * number is its last one: four cuts to the frame, after which nothing goes in.
 *
 * <p>Each cut consumes the spell book from the off-hand. Shift-use with a known
 * spell book in the off-hand re-bores the frame with that spell, followed by
 * {@link #RECUT_COOLDOWN} ticks of stillness; an unread treatise is refused, and
 * it says so. Plain use fires the bored spell at the cost of
 * {@link #MACHINE_SURCHARGE}x the spell's Weft, coarser wearing with every cut
 * after the first, a dry pool refusing it, and one shared {@link #COOLDOWN}
 * after any cast.
 */
public class RecutFrameItem extends Item {

    /** Cuts the frame takes before it is worn out — full stop. */
    public static final int MAX_CUTS = 4;

    /** The machine's surcharge on the craft's honest price. */
    public static final float MACHINE_SURCHARGE = 1.35f;

    /** Wear added per cut past the first — each cut coarser than the last. */
    public static final float WEAR_PER_CUT = 0.22f;

    /** One draw of the crank, in ticks. */
    public static final int COOLDOWN = 40;

    /** Ticks for the engine to settle after it is re-bored. */
    private static final int RECUT_COOLDOWN = 60;

    /**
     * All state lives in one compound under this key, saved with the stack; renaming it or the
     * keys below strands the figure, cut count and ready time on frames that already exist.
     */
    private static final String TAG = "inkwright:recut";
    private static final String FIGURE = "figure";
    private static final String CUTS = "cuts";
    private static final String READY_AT = "readyAt";

    /**
     * Both values are ADDITION modifiers, added to the player's base attack damage and base attack
     * speed while the frame is in the main hand.
     */
    private static final double BASE_DAMAGE = 2.0;
    private static final double SWING = -2.8;

    public RecutFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // These early returns come before anything touches the stack, so only the path that passes
        // both checks can change the frame or the book.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);
        if (!(player instanceof ServerPlayer wright)) return InteractionResultHolder.m_19098_(stack);

        if (!Initiation.isInitiated(wright)) {
            say(wright, "message.inkwright.recut_frame.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }
        // An uninitiated wright never reaches either path. The player check here picks re-boring
        // over firing.
        return player.m_6144_() ? recut(wright, stack) : fire(wright, stack);
    }

    /** The recut lives on shift-use: it consumes a treatise from the off-hand. */
    private InteractionResultHolder<ItemStack> recut(ServerPlayer wright, ItemStack stack) {
        ItemStack book = wright.m_21206_();
        if (!(book.m_41720_() instanceof SpellBookItem treatise)) {
            say(wright, "message.inkwright.recut_frame.nobook", ChatFormatting.GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }
        Spell figure = treatise.spell();
        // A spell book with no spell is refused without a message.
        if (figure == null) return InteractionResultHolder.m_19100_(stack);

        if (!knows(wright, figure)) {
            // The wright must know the spell before it can be bored in.
            say(wright, "message.inkwright.recut_frame.unread", ChatFormatting.GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }

        int cuts = cuts(stack);
        // Once cuts reach MAX_CUTS (4), every recut is refused. Nothing in this class lowers the
        // count.
        if (cuts >= MAX_CUTS) {
            say(wright, "message.inkwright.recut_frame.spent", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }

        // The figure and count are written before the book is consumed. Re-boring the same spell
        // still costs a cut, and the new figure replaces the old one.
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128359_(FIGURE, figure.id().toString());
        tag.m_128405_(CUTS, cuts + 1);
        book.m_41774_(1);
        wright.m_9236_().m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_11998_, SoundSource.PLAYERS, 0.8f, 0.9f);
        // The message shows the cuts left after this one: the third cut shows 4 - 3 = 1.
        wright.m_5661_(Component.m_237110_("message.inkwright.recut_frame.cut",
                Component.m_237115_(figure.translationKey()).m_130940_(ChatFormatting.GOLD),
                MAX_CUTS - (cuts + 1)).m_130940_(ChatFormatting.AQUA), true);
        // Only the player cooldown is set here; READY_AT is left alone, so re-boring never delays
        // the stack's own ready time.
        wright.m_36335_().m_41524_(this, RECUT_COOLDOWN);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Casts the bored spell again for its surcharged Weft. */
    private InteractionResultHolder<ItemStack> fire(ServerPlayer wright, ItemStack stack) {
        Spell figure = figureOf(stack);
        if (figure == null) {
            say(wright, "message.inkwright.recut_frame.blank", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }
        // There are two gates. One is the player cooldown. The other is the READY_AT time stored
        // on the stack, which stays with the stack whoever holds it.
        if (wright.m_36335_().m_41519_(this) || !ready(stack, wright.m_9236_())) {
            return InteractionResultHolder.m_19100_(stack);
        }

        Weft cap = wright.getCapability(WeftCapability.WEFT).orElse(null);
        // With no Weft capability the cast is refused silently and no cooldown starts.
        if (cap == null) return InteractionResultHolder.m_19100_(stack);

        float cost = costOf(figure, cuts(stack));
        if (!cap.canAfford(cost)) {
            say(wright, "message.inkwright.recut_frame.dry", ChatFormatting.DARK_AQUA);
            // A dry pool still starts COOLDOWN, so repeated clicks on an empty pool are spaced
            // like real casts.
            wright.m_36335_().m_41524_(this, COOLDOWN);
            return InteractionResultHolder.m_19100_(stack);
        }
        // An infinite pool must still pass canAfford but is never drawn from.
        if (!cap.isInfinite()) cap.spend(cost);

        ServerLevel level = wright.m_284548_();
        SubArts.begin(wright, figure);
        // The Weft is already spent when the cast runs. end() sits in finally so a throwing cast
        // can't leave SubArts open. afterCast runs only if perform returns normally.
        try {
            Casting.perform(figure.toDiagram(List.of()), level, wright, wright.m_20182_());
        } finally {
            SubArts.end();
        }
        SubArts.afterCast(wright, figure);

        // READY_AT is in level game time: a cast at tick 1000 makes the frame ready at 1040.
        stack.m_41698_(TAG).m_128356_(READY_AT, level.m_46467_() + COOLDOWN);
        wright.m_36335_().m_41524_(this, COOLDOWN);
        level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 0.75f, 0.8f);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** The Recut's durable price: the spell's honest cost, surcharged and worn. */
    public static float costOf(Spell figure, int cuts) {
        // The price is recomputed from the spell on every call, with no stored cost. The wear
        // factor is 1 + 0.22 per cut past the first. For a base of 10: cuts 0 or 1 give 13.5, and
        // cuts 4 give 10 * 1.35 * 1.66 = 22.41.
        float base = CostFormula.finalCost(figure.toDiagram(List.of()), 1f);
        float wear = 1f + WEAR_PER_CUT * Math.max(0, cuts - 1);
        return base * MACHINE_SURCHARGE * wear;
    }

    @Nullable
    public static Spell figureOf(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing tag or key means a blank frame. So does an id that fails to parse, so bad data
        // shows as blank instead of throwing.
        if (tag == null || !tag.m_128441_(FIGURE)) return null;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(FIGURE));
        return id == null ? null : ModSpells.byId(id);
    }

    public static int cuts(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag == null ? 0 : tag.m_128451_(CUTS);
    }

    private static boolean ready(ItemStack stack, Level level) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A frame with no tag has never fired and is always ready.
        return tag == null || level.m_46467_() >= tag.m_128454_(READY_AT);
    }

    private static boolean knows(Player player, Spell figure) {
        KnownSpells known = player.getCapability(KnownSpells.KNOWN).orElse(null);
        // A player without the capability knows no spells, so every recut is refused.
        return known != null && known.knows(figure);
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting colour) {
        wright.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    // ---------------------------------------------------------------- behaviour

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Only the main hand gets the frame's damage and swing. Other slots keep the parent's
        // modifiers.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> m = ImmutableMultimap.builder();
        m.put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                "Frame", BASE_DAMAGE, AttributeModifier.Operation.ADDITION));
        m.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                "Frame", SWING, AttributeModifier.Operation.ADDITION));
        return m.build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Glints once a figure is bored in.
        return figureOf(stack) != null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        Spell figure = figureOf(stack);
        if (figure == null) {
            lines.add(Component.m_237115_("tooltip.inkwright.recut_frame.blank")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // The tooltip rounds the price; the charge itself uses the unrounded float.
            lines.add(Component.m_237110_("tooltip.inkwright.recut_frame.bore",
                    Component.m_237115_(figure.translationKey()).m_130940_(ChatFormatting.GOLD),
                    Math.round(costOf(figure, cuts(stack)))).m_130940_(ChatFormatting.AQUA));
        }
        // The tooltip counts cuts left, not cuts made: a fresh frame reads 4 of 4.
        lines.add(Component.m_237110_("tooltip.inkwright.recut_frame.cuts",
                MAX_CUTS - cuts(stack), MAX_CUTS).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.recut_frame.trade")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.recut_frame.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Tag changes from cuts and casts don't replay the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}
