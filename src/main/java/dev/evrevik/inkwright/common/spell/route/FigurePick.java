package dev.evrevik.inkwright.common.spell.route;

import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The shared weighted pick of figure books from pools of figure ids.
 *
 * Each figure is weighted by its tier (I–IV, from the spell's base cost) unless a fixed weight is
 * given. The {@code second} pool is drawn at {@link #SECOND_WEIGHT} when a main pool is present.
 * Spells the player already knows are skipped as long as any unknown one is in the deck.
 */
public final class FigurePick {

    private FigurePick() { }

    /** Tier weights for chest loot: tier I most common, tier IV rarest. */
    public static final Map<String, Float> CHEST_TIERS =
            Map.of("I", 6f, "II", 3f, "III", 1f, "IV", 0.3f);

    /** Weight scale for the second pool when a main pool is present. */
    public static final float SECOND_WEIGHT = 0.5f;

    /**
     * Tiers are cached per spell id and never cleared.
     */
    private static final Map<ResourceLocation, String> TIERS = new ConcurrentHashMap<>();

    /** The spell's tier from its base cost, computed once per spell. */
    public static String tier(Spell spell) {
        return TIERS.computeIfAbsent(spell.id(), id -> {
            float rating = CostFormula.finalCost(spell.toDiagram(List.of()), 1f);
            // For example, a rating of 30 gives II, 59.9 gives III, and 60 gives IV.
            return rating < 25f ? "I" : rating < 45f ? "II" : rating < 60f ? "III" : "IV";
        });
    }

    /** "reach_the_pedestal" or "inkwright:reach_the_pedestal" → id. */
    public static ResourceLocation idOf(String path) {
        // A path without a namespace is taken to be in inkwright.
        return path.contains(":") ? new ResourceLocation(path) : new ResourceLocation("inkwright", path);
    }

    /** The book item for a figure ({@link SpellBookItem#bookPath}), or empty when there is none. */
    public static ItemStack bookOf(ResourceLocation id) {
        // An id with no registered spell yields empty before the item registry is consulted.
        if (ModSpells.byId(id) == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("inkwright", SpellBookItem.bookPath(id)));
        // A missing registry entry can come back as air, which is treated as having no book.
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** Whether the player knows the spell; false without a player. */
    public static boolean knows(@Nullable Player who, Spell spell) {
        if (who == null) return false;
        KnownSpells known = who.getCapability(KnownSpells.KNOWN).orElse(null);
        return known != null && known.knows(spell);
    }

    /**
     * One weighted pick across the two pools, excluding {@code given}. Known spells are skipped
     * while any unknown spell is in the deck. The pick is added to {@code given}; returns
     * {@code null} when nothing can be picked.
     */
    @Nullable
    public static ResourceLocation pick(List<String> main, List<String> second,
                                        Map<String, Float> fixed, Map<String, Float> tiers,
                                        @Nullable Player who, RandomSource random,
                                        Set<ResourceLocation> given) {
        List<ResourceLocation> ids = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float half = main.isEmpty() ? 1f : SECOND_WEIGHT;
        add(main, 1f, fixed, tiers, ids, weights, given);
        add(second, half, fixed, tiers, ids, weights, given);
        if (ids.isEmpty()) return null;

        // known spells drop out only while an unknown one is left to pick.
        boolean anyUnknown = false;
        for (ResourceLocation id : ids) {
            if (!knows(who, ModSpells.byId(id))) {
                anyUnknown = true;
                break;
            }
        }
        float total = 0f;
        for (int i = 0; i < ids.size(); i++) {
            if (anyUnknown && knows(who, ModSpells.byId(ids.get(i)))) weights.set(i, 0f);
            total += weights.get(i);
        }
        if (total <= 0f) return null;

        // The roll lies in [0, total). Subtracting each weight in turn finds the entry whose
        // cumulative range contains it.
        float roll = random.m_188501_() * total;
        for (int i = 0; i < ids.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0f) {
                given.add(ids.get(i));
                return ids.get(i);
            }
        }
        // Float rounding can leave the roll at or above zero after the last weight, so the last
        // entry is the fallback.
        ResourceLocation last = ids.get(ids.size() - 1);
        given.add(last);
        return last;
    }

    /** Append the pickable entries of one pool; a {@code fixed} weight overrides the tier weight. */
    private static void add(List<String> pool, float scale, Map<String, Float> fixed,
                            Map<String, Float> tiers, List<ResourceLocation> ids, List<Float> weights,
                            Set<ResourceLocation> given) {
        for (String path : pool) {
            ResourceLocation id = idOf(path);
            Spell spell = ModSpells.byId(id);
            // A figure listed twice, or in both pools, is entered once. Its first occurrence wins,
            // so the main pool's weight takes precedence.
            if (spell == null || given.contains(id) || ids.contains(id)) continue;
            // The fixed weight is looked up by the raw path string, not by the resolved id.
            Float weight = fixed.get(path);
            if (weight == null) weight = tiers.getOrDefault(tier(spell), 0f);
            // Entries with zero weight, or whose tier is unlisted, are left out of the deck
            // entirely.
            if (weight > 0f) {
                ids.add(id);
                weights.add(weight * scale);
            }
        }
    }
}
