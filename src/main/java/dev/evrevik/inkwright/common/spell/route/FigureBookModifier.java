/*
 * Global loot modifier that, for loot tables whose id string appears in tables, rolls once against
 * chance and on a hit appends a random number of figure books to the generated loot. Each book is
 * drawn through FigurePick.pick with one set shared across the whole roll, so no figure repeats
 * within it. When the context holds a player, spells that player already knows can be passed over.
 * Settings are decoded by CODEC and kept as unmodifiable copies.
 */
package dev.evrevik.inkwright.common.spell.route;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Adds figure books to the listed loot tables. With the configured chance, between {@code min}
 * and {@code max} books are picked from {@code pool}, with {@code second} drawn at a reduced
 * weight; see {@link FigurePick#pick}.
 *
 * A miss adds nothing. Tables, chance, counts and pools come from data.
 */
public final class FigureBookModifier extends LootModifier {

    /**
     * Memoized, so the codec is built once, on the first get. The shared conditions come from
     * codecStart. min and max default to 1 and second to an empty list, so an entry with only
     * tables, chance and pool adds exactly one book on each hit.
     */
    public static final Supplier<Codec<FigureBookModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> codecStart(inst).and(inst.group(
                    Codec.STRING.listOf().fieldOf("tables").forGetter(m -> m.tables),
                    Codec.FLOAT.fieldOf("chance").forGetter(m -> m.chance),
                    Codec.INT.optionalFieldOf("min", 1).forGetter(m -> m.min),
                    Codec.INT.optionalFieldOf("max", 1).forGetter(m -> m.max),
                    Codec.STRING.listOf().fieldOf("pool").forGetter(m -> m.pool),
                    Codec.STRING.listOf().optionalFieldOf("second", List.of())
                            .forGetter(m -> m.second))).apply(inst, FigureBookModifier::new)));

    private final List<String> tables;
    private final float chance;
    private final int min;
    private final int max;
    private final List<String> pool;
    private final List<String> second;

    public FigureBookModifier(LootItemCondition[] conditions, List<String> tables, float chance,
                              int min, int max, List<String> pool, List<String> second) {
        super(conditions);
        this.tables = List.copyOf(tables);
        this.chance = chance;
        // Clamped so count is never negative: a min below zero becomes 0, and a max below min is
        // raised to min. For example, min -2 and max -5 become 0 and 0, and the modifier then adds
        // nothing even on a hit.
        this.min = Math.max(0, min);
        this.max = Math.max(this.min, max);
        this.pool = List.copyOf(pool);
        this.second = List.copyOf(second);
    }

    public List<String> tables() { return tables; }
    public List<String> pool() { return pool; }
    public List<String> second() { return second; }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        if (table == null || !tables.contains(table.toString())) return loot;

        RandomSource random = context.m_230907_();
        if (random.m_188501_() >= chance) return loot; // the miss: nothing added.

        Entity opener = context.m_78953_(LootContextParams.f_81455_);
        Player who = opener instanceof Player player ? player : null;
        // Uniform over min to max inclusive: with min 1 and max 3 the bound is 3, the draw is 0, 1
        // or 2, and count is 1, 2 or 3. When max equals min, no draw is made.
        int count = min + (max > min ? random.m_188503_(max - min + 1) : 0);
        // the same figure is not picked twice for one roll.
        Set<ResourceLocation> given = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation id = FigurePick.pick(pool, second, Map.of(), FigurePick.CHEST_TIERS,
                    who, random, given);
            // A null pick means every entry is already given, unknown to ModSpells or weighted
            // zero, so fewer than count books may be added.
            if (id == null) continue;
            ItemStack book = FigurePick.bookOf(id);
            if (!book.m_41619_()) loot.add(book);
        }
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
