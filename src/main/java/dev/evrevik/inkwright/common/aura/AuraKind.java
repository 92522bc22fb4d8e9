package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.registry.ModItems;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.ToolActions;

import org.jetbrains.annotations.Nullable;

/**
 * What the art can be coated onto, by what the thing is. The surface is authored as tags the datapack can
 * extend, with the item's class as the fallback for everything else.
 */
public enum AuraKind {

    /**
     * Declaration order is the order of() tests the tags in, so an item tagged both BLADE and AXE
     * is a BLADE; the names also form the tag paths, so renaming one changes its tag.
     */
    STICK, BLADE, AXE, TOOL, BOW, SHIELD, TRIDENT;

    /**
     * Items the art refuses outright, whatever else they are. Datapackable alongside the rest of the surface.
     */
    public static final TagKey<Item> REFUSES = ItemTags.create(new ResourceLocation("inkwright", "aura_refuses"));

    private final TagKey<Item> tag;

    AuraKind() {
        // BLADE reads inkwright:aura_coatable/blade; the root locale keeps the lowercasing the
        // same on every system.
        this.tag = ItemTags.create(new ResourceLocation("inkwright", "aura_coatable/" + name().toLowerCase(Locale.ROOT)));
    }

    public TagKey<Item> tag() {
        return tag;
    }

    /**
     * The kind an item is coated as: the refusal tag first, then sticks, then the datapack tags, then the
     * item's class. Other items of this mod are never coated by class alone.
     */
    @Nullable
    public static AuraKind of(ItemStack stack) {
        // Refusal is tested before everything, so it wins even over sticks.
        if (stack == null || stack.m_41619_() || stack.m_204117_(REFUSES)) return null;
        // The plain and the reinforced stick are always sticks.
        if (stack.m_150930_(Items.f_42398_) || stack.m_150930_(ModItems.REINFORCED_STICK.get())) return STICK;
        for (AuraKind kind : values()) {
            if (stack.m_204117_(kind.tag)) return kind;
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // This mod's own items reach a kind only through a tag.
        if (key != null && "inkwright".equals(key.m_135827_())) return null;
        Item item = stack.m_41720_();
        if (item instanceof SwordItem) return BLADE;
        // An axe is also a digger, so it has to be tested before the general tool case.
        if (item instanceof AxeItem) return AXE;
        if (item instanceof DiggerItem) return TOOL;
        if (item instanceof BowItem || item instanceof CrossbowItem) return BOW;
        // Shields from other mods count if they can block, whatever their class.
        if (item instanceof ShieldItem || stack.canPerformAction(ToolActions.SHIELD_BLOCK)) return SHIELD;
        if (item instanceof TridentItem) return TRIDENT;
        return null;
    }
}
