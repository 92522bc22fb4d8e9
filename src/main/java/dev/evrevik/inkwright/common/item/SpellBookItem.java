/*
 * Teaches its spell to whoever reads it, unless the book is bound to someone else. Each book holds
 * a Supplier of its Spell, built by lookup, and both use and tooltip resolve it again on every
 * call. On the server, use checks the binding from TruthTeaching.boundTo against the reader's UUID
 * and then calls KnownSpells.teach. Teach's boolean picks between the learned message with a sound
 * and the known notice. The held stack is returned unchanged on every path, so reading never uses
 * the book up.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.toll.TruthTeaching;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A written spell. Right-click to learn the book's spell into {@link KnownSpells}; nothing is
 * consumed. A book bound to another player cannot be read.
 */
public class SpellBookItem extends Item {
    /**
     * The spell is resolved anew on each call and never cached, so the result reflects ModSpells
     * at that moment and may be null.
     */
    private final Supplier<Spell> spell;

    public SpellBookItem(Properties properties, Supplier<Spell> spell) {
        super(properties);
        this.spell = spell;
    }

    /** The spell this book teaches, or null if it cannot be resolved. */
    @Nullable
    public Spell spell() {
        return spell.get();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // With f_46443_ set, the method returns before the spell is resolved and sends nothing.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(held, true);
        Spell taught = spell.get();
        // An unresolved spell gives m_19098_, unlike every other path here.
        if (taught == null) return InteractionResultHolder.m_19098_(held);
        if (player instanceof ServerPlayer reader) {
            UUID bound = TruthTeaching.boundTo(held);
            // An unbound book, where boundTo gives null, can be read by anyone; a bound one needs
            // an exact UUID match.
            if (bound != null && !bound.equals(reader.m_20148_())) {
                say(player, Component.m_237115_("message.inkwright.book.bound_other")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19096_(held);
            }
            // A true result plays the sound and sends the learned line to chat, while a false
            // result sends only the known notice to the action bar.
            if (KnownSpells.teach(reader, taught)) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 0.9F, 1.0F);
                say(player, Component.m_237110_("message.inkwright.book.learned",
                                Component.m_237115_(taught.translationKey())
                                        .m_130940_(ChatFormatting.GOLD)), false);
            } else {
                say(player, Component.m_237110_("message.inkwright.book.known",
                        Component.m_237115_(taught.translationKey())), true);
            }
        }
        // This is reached both after a teach attempt and for a non-ServerPlayer reader, who is
        // taught nothing.
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        Spell taught = spell.get();
        if (taught != null) {
            tooltip.add(Component.m_237115_(taught.translationKey()).m_130940_(ChatFormatting.GOLD));
            // The stroke count is the size of the spell's sigil.
            tooltip.add(Component.m_237110_("tooltip.inkwright.book.strokes", taught.sigil().size())
                    .m_130940_(ChatFormatting.DARK_GRAY));
            // This is an identity check, so only that exact Spell instance gets the extra warning
            // line.
            if (taught == LastEquation.SPELL)
                tooltip.add(Component.m_237115_("tooltip.inkwright.book.last_equation")
                        .m_130940_(ChatFormatting.DARK_RED));
        }
        // The BoundName tag is for display only; the reader check in use goes through
        // TruthTeaching.boundTo and never reads this tag.
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_("BoundName"))
            tooltip.add(Component.m_237110_("tooltip.inkwright.book.bound",
                    stack.m_41783_().m_128461_("BoundName")).m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.inkwright.book.read").m_130940_(ChatFormatting.GRAY));
    }

    /** The item path for a spell's book. */
    public static String bookPath(ResourceLocation spellId) {
        // The prefix "book_" goes before the string from m_135815_, so one whose m_135815_ is
        // "ember" gives "book_ember".
        return "book_" + spellId.m_135815_();
    }

    /** A lazy lookup of the spell by id. */
    public static Supplier<Spell> lookup(ResourceLocation spellId) {
        // The supplier does nothing when built; each get calls ModSpells.byId again.
        return () -> ModSpells.byId(spellId);
    }

    private static void say(Player player, Component text, boolean actionBar) {
        // Any non-ServerPlayer is quietly skipped.
        if (player instanceof ServerPlayer server) server.m_5661_(text, actionBar);
    }
}
