package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.route.FigurePick;
import dev.evrevik.inkwright.common.spell.route.FigureSources;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class PactLessons {
    /** Spells taught per spirit kind, one per milestone, in milestone order. */
    public static final Map<String, List<String>> LESSONS = Map.of(
        "thornbound_duelist", List.of("parry", "riposte", "disarm", "bind_weapon"),
        "siege_cantor", List.of("entrenchment", "ram", "undermining", "far_stone"),
        "debt_collector", List.of("debt_note", "long_debt", "reckoning", "guttering"),
        "redactor", List.of("correction", "refusal", "dry_pen", "blotting"),
        "auctioneer", List.of("loan", "cosigned", "shared_circle", "chorus"));

    private PactLessons() {}

    /**
     * Milestone flags reached by a bond record and its resonance entry: trial complete, Bond 40
     * with a technique after the trial, a mutual covenant, and residence in the eye.
     */
    public static boolean[] reached(CompoundTag record, @Nullable CompoundTag resonance) {
        boolean trial = record.m_128471_("TrialComplete");
        // The second milestone needs the finished trial as well. Bond 40 without the trial, or
        // with an empty Technique, does not count.
        boolean residence = trial && record.m_128451_("Bond") >= 40
            && !record.m_128461_("Technique").isEmpty();
        // Flag order must match the LESSONS lists: trial, bond with technique, covenant, eye
        // residence.
        return new boolean[]{
            trial, residence, record.m_128471_("MutualCovenant"),
            resonance != null && "EYE".equals(resonance.m_128461_("Residence")),
        };
    }

    /** Re-derive the milestones from the live record after any change that could move them. */
    public static void check(ServerPlayer wright, UUID bond) {
        CompoundTag record = SpiritBonds.getRecord(wright, bond);
        // A bond with no record gives nothing and marks nothing.
        if (record == null) return;
        // entry() creates an empty sheet on first access, so the eye flag is simply false for a
        // new bond.
        give(wright, SpiritResonance.kind(record), reached(record, ResonanceLedger.of(wright).entry(bond)));
    }

    /**
     * Gives the lesson book of each reached milestone not yet marked as given. Returns the issued
     * books.
     */
    public static List<ItemStack> give(ServerPlayer wright, String kind, boolean[] milestones) {
        List<ItemStack> issued = new ArrayList<>();
        List<String> lessons = LESSONS.get(kind);
        FigureSources ledger = FigureSources.of(wright);
        // An unknown kind or a missing ledger returns an empty list without marking anything.
        if (lessons == null || ledger == null) return issued;
        // Stops at the shorter of the flags and the lesson list, so neither one is overrun.
        for (int i = 0; i < Math.min(milestones.length, lessons.size()); i++) {
            // The key is per kind and index, e.g. "pact:redactor:2". Marking happens before the
            // book is resolved, so a spell or book that turns up empty still uses up its
            // milestone.
            if (!milestones[i] || !ledger.mark("pact:" + kind + ":" + i)) continue;
            Spell spell = ModSpells.byId(new ResourceLocation("inkwright", lessons.get(i)));
            ItemStack book = spell == null ? ItemStack.f_41583_ : FigurePick.bookOf(spell.id());
            if (book.m_41619_()) continue;
            // The returned list holds a copy, separate from the stack handed to the inventory.
            issued.add(book.m_41777_());
            // A full inventory drops the book at the player's feet
            if (!wright.m_150109_().m_36054_(book)) wright.m_36176_(book, false);
            wright.m_9236_().m_5594_(null, wright.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 0.9f);
            wright.m_5661_(Component.m_237110_("message.inkwright.pact.lesson", new Object[]{
                Component.m_237115_("entity.inkwright." + kind),
                Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
            }).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
        return issued;
    }

}
