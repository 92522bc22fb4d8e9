/*
 * Loot function that swaps the incoming stack for one figure book drawn from pool by
 * FigurePick.pick, with no second pool and a fresh exclusion set on each call, so separate rolls
 * may repeat a figure. The player found in the context, if any, lets spells they already know be
 * passed over. An empty pool, no pickable figure, or a figure without a book item leaves the stack
 * unchanged. The Serializer reads and writes pool and fixed as JSON.
 */
package dev.evrevik.inkwright.common.spell.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Loot function that replaces the stack with a figure book picked from {@code pool}. Each figure
 * is weighted by its tier ({@link FigurePick#CHEST_TIERS}) unless {@code fixed} gives it its own
 * weight. When nothing can be picked the original stack is kept.
 */
public final class FigureFromPoolFunction extends LootItemConditionalFunction {

    private final List<String> pool;
    /** figure-id path → weight that overrides the tier weight. */
    private final Map<String, Float> fixed;

    /**
     * Package-private and built by the Serializer. Keys of fixed are matched against pool entries
     * exactly as written, so a weight under "inkwright:x" does not reach a pool entry written as
     * "x". A fixed weight of 0 or less drops that figure from the pick.
     */
    FigureFromPoolFunction(LootItemCondition[] conditions, List<String> pool, Map<String, Float> fixed) {
        super(conditions);
        this.pool = List.copyOf(pool);
        this.fixed = Map.copyOf(fixed);
    }

    public List<String> pool() { return pool; }

    @Override
    protected ItemStack m_7372_(ItemStack stack, LootContext context) {
        Player who = null;
        // The three parameters are tried in this order, and the first holding a Player is used. An
        // absent parameter, or an entity that is not a Player, moves on to the next one; if none
        // holds a player, who stays null.
        for (LootContextParam<? extends Entity> param : List.of(LootContextParams.f_81456_,
                LootContextParams.f_81458_, LootContextParams.f_81455_)) {
            if (context.m_78953_(param) instanceof Player player) { who = player; break; }
        }
        ResourceLocation id = FigurePick.pick(pool, List.of(), fixed, FigurePick.CHEST_TIERS,
                who, context.m_230907_(), new HashSet<>());
        ItemStack book = id == null ? ItemStack.f_41583_ : FigurePick.bookOf(id);
        // nothing picked: keep the original item.
        return book.m_41619_() ? stack : book;
    }

    @Override
    public LootItemFunctionType m_7162_() {
        return RouteRegistry.FIGURE_FROM_POOL.get();
    }

    public static final class Serializer extends LootItemConditionalFunction.Serializer<FigureFromPoolFunction> {
        @Override
        public void m_6170_(JsonObject json, FigureFromPoolFunction function, JsonSerializationContext context) {
            super.m_6170_(json, function, context);
            JsonArray pool = new JsonArray();
            function.pool.forEach(pool::add);
            json.add("pool", pool);
            JsonObject fixed = new JsonObject();
            function.fixed.forEach(fixed::addProperty);
            json.add("fixed", fixed);
        }

        @Override
        public FigureFromPoolFunction m_6821_(JsonObject json, JsonDeserializationContext context,
                                              LootItemCondition[] conditions) {
            List<String> pool = new ArrayList<>();
            for (JsonElement e : GsonHelper.m_13933_(json, "pool")) pool.add(e.getAsString());
            Map<String, Float> fixed = new LinkedHashMap<>();
            // fixed is optional and defaults to an empty object, in which case every figure takes
            // its tier weight from CHEST_TIERS.
            JsonObject weights = GsonHelper.m_13841_(json, "fixed", new JsonObject());
            for (Map.Entry<String, JsonElement> e : weights.entrySet()) {
                fixed.put(e.getKey(), e.getValue().getAsFloat());
            }
            return new FigureFromPoolFunction(conditions, pool, fixed);
        }
    }
}
