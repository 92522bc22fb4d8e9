package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.registry.CarrierItems;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Dead Wright's Stylus</b> — a chalk stylus carrying a dead wright's mastery. Casting with it
 * uses the recorded hand's mastery of the spell instead of the caster's own.
 */
public class DeadWrightsStylusItem extends ChalkStylusItem {

    /**
     * Both keys are the stylus's stored format. The owner is a plain name with no id.
     */
    private static final String TAG_OWNER = "Wright";
    private static final String TAG_HAND = "Hand";

    public DeadWrightsStylusItem(Properties properties) {
        super(properties);
    }

    /**
     * The mastery a stylus carries, or {@code null} when it is not a Dead Wright's Stylus or has
     * no recorded hand.
     */
    @Nullable
    private static Mastery handOf(ItemStack stylus) {
        // Any other item yields null, so relief and circleFactor fall back to the caster's own
        // values.
        if (!(stylus.m_41720_() instanceof DeadWrightsStylusItem)) {
            return null;
        }
        CompoundTag tag = stylus.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_HAND)) {
            return null;
        }
        // A fresh Mastery is loaded from the tag on every call, so changes to it are never written
        // back to the stylus.
        Mastery hand = new Mastery();
        hand.load(tag.m_128469_(TAG_HAND));
        return hand;
    }

    /** Whether the implement is a Dead Wright's Stylus. */
    public static boolean isBorrowed(ItemStack stylus) {
        return stylus.m_41720_() instanceof DeadWrightsStylusItem;
    }

    /**
     * The relief factor for this cast: from the borrowed hand's mastery of the spell when the
     * stylus carries one, otherwise the caster's own recognition relief.
     */
    public static float relief(Player caster, ItemStack stylus, @Nullable Spell spell) {
        Mastery hand = handOf(stylus);
        // A null spell also falls back to the caster's own relief, even when a hand is recorded.
        if (hand == null || spell == null) {
            return Mastery.recognitionRelief(caster, spell);
        }
        return Mastery.reliefFor(hand.masteryOf(spell.id()));
    }

    /**
     * The circle factor for this cast: from the borrowed hand's mastery of the spell when the
     * stylus carries one, otherwise the caster's own.
     */
    public static float circleFactor(Player caster, ItemStack stylus, @Nullable Spell spell) {
        Mastery hand = handOf(stylus);
        if (hand == null || spell == null) {
            return Mastery.circleFactorOf(caster, spell);
        }
        return Mastery.circleFactorFor(hand.masteryOf(spell.id()));
    }

    /** Each use costs one point of durability. */
    public static void wear(ServerPlayer caster, ItemStack stylus) {
        // The break callback always reports the main-hand slot.
        stylus.m_41622_(1, caster, broken -> broken.m_21166_(EquipmentSlot.MAINHAND));
    }

    /** A stylus bound to the wright whose hand it carries. */
    public static ItemStack from(String wrightName, Mastery hand) {
        ItemStack stack = new ItemStack(CarrierItems.DEAD_WRIGHTS_STYLUS.get());
        CompoundTag tag = stack.m_41784_();
        // The name is stored as given, so a renamed player's stylus keeps the old name.
        tag.m_128359_(TAG_OWNER, wrightName);
        tag.m_128365_(TAG_HAND, hand.save());
        return stack;
    }

    /** The name of the wright whose hand this carries, stored as plain text. */
    public static String ownerOf(ItemStack stylus) {
        CompoundTag tag = stylus.m_41783_();
        return tag == null ? "" : tag.m_128461_(TAG_OWNER);
    }

    @Override
    public void m_7373_(ItemStack stylus, @Nullable Level level, List<Component> tooltip,
                                TooltipFlag flag) {
        String owner = ownerOf(stylus);
        tooltip.add(Component.m_237110_("tooltip.inkwright.dead_stylus.owner",
            new Object[]{owner.isEmpty()
                ? Component.m_237115_("tooltip.inkwright.dead_stylus.nobody")
                : Component.m_237113_(owner)}).m_130940_(ChatFormatting.GRAY));

        // Up to four ranked workings that are still registered.
        Mastery hand = handOf(stylus);
        if (hand != null) {
            int shown = 0;
            for (Map.Entry<ResourceLocation, Integer> entry : hand.ranked().entrySet()) {
                // Spells no longer registered are skipped and do not count toward the four shown.
                Spell spell = ModSpells.byId(entry.getKey());
                if (spell == null) {
                    continue;
                }
                tooltip.add(Component.m_237110_("tooltip.inkwright.dead_stylus.figure",
                    new Object[]{Component.m_237115_(spell.translationKey()),
                    Math.round(hand.masteryOf(entry.getKey()) * 100f)})
                    .m_130940_(ChatFormatting.DARK_GRAY));
                // Order follows the ranked() map's iteration, and at most four entries are listed.
                if (++shown >= 4) {
                    break;
                }
            }
        }
        tooltip.add(Component.m_237115_("tooltip.inkwright.dead_stylus.banks")
            .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * On a player's death with any mastery depth, the first chalk stylus among the drops is
     * replaced by a Dead Wright's Stylus carrying their hand.
     */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Estate {
        private Estate() {
        }

        @SubscribeEvent
        public static void onDrops(LivingDropsEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer dead)) {
                return;
            }
            // Players without the mastery capability, or with zero or negative depth, keep their
            // drops unchanged.
            Mastery mastery = dead.getCapability(Mastery.MASTERY).orElse(null);
            if (mastery == null || mastery.depth() <= 0f) {
                return;
            }

            for (ItemEntity drop : event.getDrops()) {
                // Only the plain chalk stylus item matches, and only the first one is replaced.
                // Further styluses drop as they are.
                if (drop.m_32055_().m_150930_(ModItems.CHALK_STYLUS.get())) {
                    drop.m_32045_(from(dead.m_36316_().getName(), mastery));
                    return;
                }
            }
        }

    }

}
