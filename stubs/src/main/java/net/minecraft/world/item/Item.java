// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private static int boundItems = -1;
    protected static final java.util.UUID f_41374_ = java.util.UUID.nameUUIDFromBytes("minecraft:base_attack_damage".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    protected static final java.util.UUID f_41375_ = java.util.UUID.nameUUIDFromBytes("minecraft:base_attack_speed".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    protected final int maxStackSize;
    protected final int maxDamage;
    protected final boolean fireResistant;
    protected final Rarity rarity;
    protected final Item craftingRemainingItem;
    protected final net.minecraft.world.food.FoodProperties foodProperties;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.fireResistant;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.foodProperties = properties.foodProperties;
    }

    /** Host-internal: the item placing this block (air when none is registered). */
    public static synchronized Item byBlock(Block block) {
        // Unlike Minecraft, which fills this map as block items register, a miss here rescans the
        // item registry whenever its size changed since the last scan.
        Item item = BY_BLOCK.get(block);
        if (item == null) {
            int size = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_6566_().size();
            if (size != boundItems) {
                boundItems = size;
                for (Item each : net.minecraft.core.registries.BuiltInRegistries.f_257033_) {
                    if (each instanceof BlockItem blockItem) blockItem.m_6192_(BY_BLOCK, each);
                }
                item = BY_BLOCK.get(block);
            }
        }
        return item == null ? Items.f_41852_ : item;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Passes even for food here; Minecraft starts eating when the player can eat and fails
        // otherwise.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Returns the stack untouched even for food; Minecraft makes the entity eat it and shrinks
        // the stack.
        return stack;
    }

    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
    }

    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    }

    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    public UseAnim m_6164_(ItemStack stack) {
        return foodProperties != null ? UseAnim.EAT : UseAnim.NONE;
    }

    public int m_8105_(ItemStack stack) {
        // Food always takes 32 ticks here; Minecraft uses 16 for fast food.
        return foodProperties != null ? 32 : 0;
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public float m_8102_(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - stack.m_41773_() * 13.0F / Math.max(1, stack.m_41776_()));
    }

    public int m_142159_(ItemStack stack) {
        float left = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / Math.max(1, stack.m_41776_()));
        return java.awt.Color.HSBtoRGB(left / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    public String m_5524_() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return false;
    }

    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
    }

    public Multimap<Attribute, AttributeModifier> defaultAttributeModifiers(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return defaultAttributeModifiers(slot);
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_150942_(oldStack, newStack);
    }

    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity) {
        return false;
    }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
        return false;
    }

    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        return false;
    }

    public int getEntityLifespan(ItemStack stack, Level level) {
        return 6000;
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;
        Item craftingRemainingItem;
        net.minecraft.world.food.FoodProperties foodProperties;

        /**
         * Unlike Minecraft, which throws once a durability is set, any size is accepted.
         */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties defaultDurability(int damage) {
            return maxDamage == 0 ? m_41503_(damage) : this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        public Properties m_41495_(Item remainder) {
            this.craftingRemainingItem = remainder;
            return this;
        }

        public Properties m_41489_(net.minecraft.world.food.FoodProperties food) {
            this.foodProperties = food;
            return this;
        }
    }
}
