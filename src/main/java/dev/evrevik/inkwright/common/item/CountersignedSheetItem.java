/*
 * Stores a finished spell on a sheet's item tag as a spell id, amplifier and proviso names, an
 * author name with an optional author UUID, and an accuracy clamped to 0..1, then casts it on use.
 * Both right-click paths cast only on the server and hand off to release. Release refuses sheets
 * whose spell cannot be read and sheets the holder signed. It rebuilds the diagram from only the
 * amplifiers of the holder's school and scales cost by accuracy. The tooltip reads the same tag
 * fields back and shows a cost figure computed without amplifier tempers.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.registry.CarrierItems;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Countersigned Sheet</b> — a finished spell signed in a name that is not the carrier's.
 * The signer cannot cast their own sheet.
 */
public class CountersignedSheetItem extends Item {

    /**
     * Holds the spell's resource id as text; whether this key is present is what isBlank uses to
     * tell a written sheet from a blank one.
     */
    private static final String TAG_SPELL = "Spell";
    /** {@link Amplifier} names, in stored order. */
    private static final String TAG_AMPLIFIERS = "Amplifiers";
    /** {@link Proviso} names, in stored order. */
    private static final String TAG_PROVISOS = "Provisos";
    /**
     * The signer's plain-text name; signedBy compares it, ignoring case, only when no AuthorId is
     * stored.
     */
    private static final String TAG_AUTHOR = "Author";
    /** The signer's UUID, when known. Checked before the name. */
    private static final String TAG_AUTHOR_ID = "AuthorId";
    /**
     * Stored already clamped to 0..1, so the cost multiplier derived from it in release stays
     * between 0.9 and 1.35.
     */
    private static final String TAG_ACCURACY = "Accuracy";

    public CountersignedSheetItem(Properties properties) {
        super(properties);
    }

    /** Countersign a finished working in someone else's name. */
    public static ItemStack countersign(Spell spell, List<Amplifier> amplifiers,
                                        List<Proviso> provisos, String author, float accuracy) {
        ItemStack stack = new ItemStack(CarrierItems.COUNTERSIGNED_SHEET.get());
        // Creates the tag if the new stack has none, so every write below goes into the same
        // compound.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_SPELL, spell.id().toString());
        // Enum constant names are stored rather than ordinals, and amplifiersOf matches them back
        // by name; order and duplicates are kept as given.
        tag.m_128365_(TAG_AMPLIFIERS, names(amplifiers.stream().map(Enum::name).toList()));
        tag.m_128365_(TAG_PROVISOS, names(provisos.stream().map(Enum::name).toList()));
        tag.m_128359_(TAG_AUTHOR, author);
        // Clamps into 0..1: for example 1.4 is stored as 1 and -0.2 as 0.
        tag.m_128350_(TAG_ACCURACY, Math.max(0f, Math.min(1f, accuracy)));
        return stack;
    }

    /**
     * Wraps each string as a string tag in input order; an empty input gives an empty list tag.
     */
    private static ListTag names(List<String> names) {
        ListTag list = new ListTag();
        for (String name : names) {
            list.add(StringTag.m_129297_(name));
        }
        return list;
    }

    /** True when this sheet bears the holder's own signature. */
    public static boolean signedBy(ItemStack stack, Player holder) {
        CompoundTag tag = stack.m_41783_();
        // A sheet with no tag has no signer, so no holder counts as its author.
        if (tag == null) {
            return false;
        }
        // When a UUID is stored it alone decides the answer, and the stored name is not consulted
        // at all.
        if (tag.m_128403_(TAG_AUTHOR_ID)) {
            return tag.m_128342_(TAG_AUTHOR_ID).equals(holder.m_20148_());
        }
        String author = tag.m_128461_(TAG_AUTHOR);
        // An empty stored name never matches; otherwise the holder's profile name is compared
        // ignoring case, so "Ash" matches "ash".
        return !author.isEmpty() && author.equalsIgnoreCase(holder.m_36316_().getName());
    }

    /**
     * Countersign in another player's name, carrying their UUID, so {@link #signedBy} can tell
     * whose hand it is by identity, not just by name.
     */
    public static ItemStack countersign(Spell spell, List<Amplifier> amplifiers, List<Proviso> provisos,
                                        String author, UUID authorId, float accuracy) {
        ItemStack stack = countersign(spell, amplifiers, provisos, author, accuracy);
        // Adds the UUID after the other overload has filled the tag, which makes signedBy compare
        // by identity for this sheet.
        stack.m_41784_().m_128362_(TAG_AUTHOR_ID, authorId);
        return stack;
    }

    public static boolean isBlank(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Blank means no tag or no Spell key; a present but unresolvable spell id is not blank,
        // and the tooltip reports that case separately as unreadable.
        return tag == null || !tag.m_128441_(TAG_SPELL);
    }

    @Nullable
    public static Spell spellOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return null;
        }
        // Null when the stored text does not parse as a resource location or when ModSpells has no
        // spell under that id.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(TAG_SPELL));
        return id == null ? null : ModSpells.byId(id);
    }

    /** The name written on the sheet. */
    public static String authorOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_AUTHOR);
    }

    public static float accuracyOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag reads as 0, which gives the highest cost multiplier, 1.35, when cast.
        return tag == null ? 0f : tag.m_128457_(TAG_ACCURACY);
    }

    /** The amplifiers recorded on this sheet, in stored order. */
    private static List<Amplifier> amplifiersOf(ItemStack stack) {
        List<Amplifier> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return out;
        }
        // Asks for a list of string tags (type 8); if the key holds some other kind of tag, the
        // list reads as empty.
        ListTag list = tag.m_128437_(TAG_AMPLIFIERS, 8);
        for (int i = 0; i < list.size(); i++) {
            for (Amplifier one : Amplifier.values()) {
                // Names that match no constant are dropped silently; since enum names are unique,
                // each stored name adds at most one entry.
                if (one.name().equals(list.m_128778_(i))) {
                    out.add(one);
                }
            }
        }
        return out;
    }

    /** The provisos recorded on this sheet, in stored order. See {@link #amplifiersOf}. */
    private static List<Proviso> provisosOf(ItemStack stack) {
        List<Proviso> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return out;
        }
        // Same name matching as amplifiersOf, against the Proviso constants.
        ListTag list = tag.m_128437_(TAG_PROVISOS, 8);
        for (int i = 0; i < list.size(); i++) {
            for (Proviso one : Proviso.values()) {
                if (one.name().equals(list.m_128778_(i))) {
                    out.add(one);
                }
            }
        }
        return out;
    }

    /**
     * The tempers of the recorded amplifiers that belong to the holder's school; amplifiers of
     * other schools, or without a temper, are left out.
     */
    private static List<Temper> allowedFor(Player hand, ItemStack stack) {
        // Compared by reference below, so only amplifiers whose owner is exactly the holder's
        // school pass.
        School mine = School.of(hand);
        List<Temper> out = new ArrayList<>();
        for (Amplifier granted : amplifiersOf(stack)) {
            // An own-school amplifier with a null temper adds nothing; the result keeps the stored
            // order.
            if (granted.owner() == mine && granted.temper() != null) {
                out.add(granted.temper());
            }
        }
        return out;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // On the client this only reports success; the cast itself runs on the server below.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.m_19078_(true);
        }
        // Casts at a point offset from the clicked face rather than at the player.
        release((ServerLevel) context.m_43725_(), player, context.m_43722_(),
                CastAttempt.offsetFromSurface(context.m_43720_(), context.m_43719_()));
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack sheet = player.m_21120_(hand);
        // The client only acknowledges the use; the server performs the cast.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(sheet, true);
        }
        // With no clicked block, the cast is placed at the player's position.
        release((ServerLevel) level, player, sheet, player.m_20182_());
        return InteractionResultHolder.m_19096_(sheet);
    }

    /**
     * Cast the sheet's spell for the holder. An overdrawn cast still reports its failure message
     * and then announces the cast.
     */
    private static void release(ServerLevel level, Player player, ItemStack sheet, Vec3 lipAt) {
        Spell spell = spellOf(sheet);
        // Covers both a missing tag and a spell id that does not resolve: nothing is cast.
        if (spell == null) {
            say(player, "message.inkwright.countersigned.unreadable");
            return;
        }
        // A holder cannot cast a sheet bearing their own signature, checked by UUID or, failing
        // that, by name.
        if (signedBy(sheet, player)) {
            say(player, "message.inkwright.countersigned.own_hand");
            return;
        }
        // Only the holder's own-school amplifier tempers go into the diagram, so one sheet builds
        // different diagrams for holders of different schools.
        Diagram diagram = spell.toDiagram(allowedFor(player, sheet), provisosOf(sheet));

        // Cost multiplier: 1.35 at zero accuracy down to 0.9 at full accuracy.
        float hand = 1.35f - 0.45f * accuracyOf(sheet);
        // The multiplier, for example 1.35 - 0.45 * 0.6 = 1.08 at accuracy 0.6, is passed to the
        // drawn cast together with the sheet stack.
        var result = CastAttempt.performDrawn(level, player, spell, diagram, lipAt, sheet, hand);

        String error = CastAttempt.message(result);
        // A null message means there is nothing to report, and control goes straight to the
        // announcement.
        if (error != null) {
            say(player, error);
            // CAST_OVERDRAWN is the only reported result that still goes on to the cast
            // announcement; every other message ends release here.
            if (result != CastAttempt.Result.CAST_OVERDRAWN) {
                return;
            }
        }

        // Sent to any player, not only server players, naming the spell in gold and the sheet's
        // written author.
        player.m_5661_(Component.m_237110_("message.inkwright.countersigned.cast",
            new Object[]{Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
            authorOf(sheet)}).m_130940_(ChatFormatting.AQUA), true);
    }

    private static void say(Player player, String key) {
        // Players that are not server players receive nothing; the key is shown translated, in
        // gray, on the action bar.
        if (player instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Blank and unreadable are told apart: blank has no Spell key, unreadable has one that
        // does not resolve.
        if (isBlank(stack)) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.countersigned.blank")
                .m_130940_(ChatFormatting.GRAY));
            return;
        }
        Spell spell = spellOf(stack);
        if (spell == null) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.unreadable")
                .m_130940_(ChatFormatting.DARK_RED));
            return;
        }
        tooltip.add(Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD));
        // Accuracy is shown as a rounded percentage, for example 0.876 becomes 88.
        tooltip.add(Component.m_237110_("tooltip.inkwright.countersigned.drawn_by",
            new Object[]{authorOf(stack), Math.round(accuracyOf(stack) * 100f)})
            .m_130940_(ChatFormatting.GRAY));

        // Shown cost leaves out amplifier tempers.
        float cost = CostFormula.finalCost(
            spell.toDiagram(List.of(), provisosOf(stack)),
            1.35f - 0.45f * accuracyOf(stack));
        // Formatted to one decimal place, so a cost of 12.34 shows as 12.3.
        tooltip.add(Component.m_237110_("tooltip.inkwright.cost", new Object[]{String.format("%.1f", cost)})
            .m_130940_(ChatFormatting.DARK_AQUA));

        // Lists every recorded amplifier with its owning school, including those the current
        // holder's school would leave out when casting.
        for (Amplifier amp : amplifiersOf(stack)) {
            tooltip.add(Component.m_237110_("tooltip.inkwright.countersigned.mark",
                new Object[]{Component.m_237115_(amp.translationKey()),
                Component.m_237115_(amp.owner().translationKey())}).m_130940_(ChatFormatting.DARK_GRAY));
        }

        // Provisos are listed under their own translation keys in stored order.
        for (Proviso cost2 : provisosOf(stack)) {
            tooltip.add(Component.m_237115_(cost2.translationKey()).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
