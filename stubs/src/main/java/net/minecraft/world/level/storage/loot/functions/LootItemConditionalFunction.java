// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final LootItemCondition[] predicates;

    protected LootItemConditionalFunction(LootItemCondition[] conditions) {
        this.predicates = conditions;
    }

    @Override
    public final ItemStack apply(ItemStack stack, LootContext context) {
        for (LootItemCondition c : predicates) if (!c.test(context)) return stack;
        return m_7372_(stack, context);
    }

    protected abstract ItemStack m_7372_(ItemStack stack, LootContext context);

    public abstract static class Serializer<T extends LootItemConditionalFunction> implements net.minecraft.world.level.storage.loot.Serializer<T> {
        /**
         * Writes nothing, where the game writes any conditions.
         */
        @Override
        public void m_6170_(JsonObject json, T function, JsonSerializationContext context) {
        }

        @Override
        public final T deserialize(JsonObject json, JsonDeserializationContext context) {
            // Always passes no conditions, where the game reads them from the JSON's conditions
            // field.
            return m_6821_(json, context, new LootItemCondition[0]);
        }

        public abstract T m_6821_(JsonObject json, JsonDeserializationContext context, LootItemCondition[] conditions);
    }
}
