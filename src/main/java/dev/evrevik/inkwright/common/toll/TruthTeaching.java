package dev.evrevik.inkwright.common.toll;

import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * What the Truth teaches a wright who has solved its gate: The Last Equation, as a book bound to
 * that wright alone. It is given once per visit, on the solving or, if that was missed, the next
 * time the solved gate is asked.
 */
public final class TruthTeaching {

    /** The bound reader's UUID on the book; {@link SpellBookItem} refuses every other reader. */
    private static final String BOUND_TO = "BoundTo";
    /** The bound reader's name, for the tooltip only. */
    private static final String BOUND_NAME = "BoundName";
    /** In the visit's return record: the visit whose teaching has been given. */
    private static final String TAUGHT = "TeachingGiven";

    private TruthTeaching() {
    }

    /** The solved gate asked again: gives the teaching if this visit has not had it yet. */
    public static void offer(ServerPlayer wright, UUID visit) {
        teach(wright, visit);
    }

    /** The gate's riddle has just been answered rightly. */
    public static void onSolved(ServerPlayer wright, UUID visit) {
        teach(wright, visit);
    }

    /** Whom the book is bound to, or null if anyone may read it. */
    @Nullable
    public static UUID boundTo(ItemStack book) {
        CompoundTag tag = book.m_41783_();
        return tag != null && tag.m_128403_(BOUND_TO) ? tag.m_128342_(BOUND_TO) : null;
    }

    private static void teach(ServerPlayer wright, UUID visit) {
        // The record is the visit's own and is dropped when the wright goes home, so the mark
        // cannot outlive the visit.
        CompoundTag record = TruthSpace.returnRecord(wright);
        if (visit == null || (record.m_128403_(TAUGHT) && visit.equals(record.m_128342_(TAUGHT)))) {
            return;
        }
        ItemStack book = boundBook(wright);
        if (book.m_41619_()) {
            return;
        }
        // Marked before the hand-over, so a full inventory that drops the book still counts.
        record.m_128362_(TAUGHT, visit);
        TruthSpace.saveReturnRecord(wright, record);
        if (!wright.m_150109_().m_36054_(book)) wright.m_36176_(book, false);
        wright.m_5661_(Component.m_237110_("message.inkwright.truth.taught",
                Component.m_237115_(LastEquation.SPELL.translationKey()).m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.WHITE), false);
        wright.m_9236_().m_5594_(null, wright.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    /** The Last Equation's book, bound to the wright; empty if no such book is registered. */
    private static ItemStack boundBook(ServerPlayer wright) {
        for (RegistryObject<Item> entry : ModItems.SPELL_BOOKS) {
            if (entry.get() instanceof SpellBookItem book && book.spell() == LastEquation.SPELL) {
                ItemStack stack = new ItemStack(book);
                CompoundTag tag = stack.m_41784_();
                tag.m_128362_(BOUND_TO, wright.m_20148_());
                tag.m_128359_(BOUND_NAME, wright.m_36316_().getName());
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
