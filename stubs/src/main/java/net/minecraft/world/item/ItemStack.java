// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public final class ItemStack extends CapabilityProvider<ItemStack> {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    public ItemStack(ItemLike item, int count, CompoundTag capNbt) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (capNbt != null) deserializeCaps(capNbt);
    }

    public Item m_41720_() {
        return isEmptyRaw() ? Items.f_41852_ : item;
    }

    private boolean isEmptyRaw() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean m_41619_() {
        return this == f_41583_ || isEmptyRaw();
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        this.count += amount;
    }

    public void m_41774_(int amount) {
        this.count -= amount;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        CompoundTag caps = serializeCaps();
        ItemStack copy = new ItemStack(item, count, caps.m_128456_() ? null : caps);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:f_41852_" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) out.m_128365_("ForgeCaps", caps);
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        Item item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"), in.m_128425_("ForgeCaps", 10) ? in.m_128469_("ForgeCaps") : null);
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag sub = new CompoundTag();
        m_41784_().m_128365_(key, sub);
        return sub;
    }

    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    /**
     * Gives 0 for an empty stack; the game asks the item it reports for an empty stack, which
     * gives a nonzero limit.
     */
    public int m_41741_() {
        return m_41619_() ? 0 : item.maxStackSize;
    }

    public int m_41776_() {
        return m_41619_() ? 0 : item.maxDamage;
    }

    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public boolean m_41614_() {
        return !m_41619_() && item.foodProperties != null;
    }

    /** Host-internal: whether the stack carries enchantments. */
    public boolean isEnchanted() {
        return tag != null && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /**
     * Unlike the game, there is no Unbreaking roll, no creative-mode skip and no client-side skip:
     * every call with a positive amount adds the full amount of damage.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (!m_41763_() || amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    public void m_41640_(LivingEntity target, Player attacker) {
        if (!m_41619_()) item.m_7579_(this, target, attacker);
    }

    public float m_41691_(BlockState state) {
        return m_41619_() ? 1.0F : item.m_8102_(this, state);
    }

    /**
     * Always false here; the game asks the item whether it is the right tool for the block.
     */
    public boolean m_41735_(BlockState state) {
        return false;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack out = m_255036_(taken);
        m_41774_(taken);
        return out;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && java.util.Objects.equals(a.m_41783_(), b.m_41783_());
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Reads the stored name as plain text, and m_41714_ writes it that way; the game stores and
     * parses it as JSON component text, so a name written by one is not read back alike by the
     * other.
     */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        if (name == null) {
            CompoundTag display = m_41737_("display");
            if (display != null) display.m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", name.getString());
        }
        return this;
    }

    public boolean m_204117_(TagKey<Item> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(tag);
    }

    /**
     * Skips the game's adventure-mode placement check and use statistic, and passes straight to
     * the item.
     */
    public InteractionResult m_41661_(UseOnContext context) {
        return m_41619_() ? InteractionResult.PASS : item.m_6225_(context);
    }

    public boolean canPerformAction(ToolAction action) {
        return !m_41619_() && item.canPerformAction(this, action);
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return m_41619_() ? null : item.foodProperties;
    }

    public boolean hasCraftingRemainingItem() {
        return !m_41619_() && item.craftingRemainingItem != null;
    }

    public ItemStack getCraftingRemainingItem() {
        return hasCraftingRemainingItem() ? new ItemStack(item.craftingRemainingItem) : f_41583_;
    }

    /**
     * Replaces the level of an enchantment already present and rewrites the whole list, dropping
     * entries whose id Enchantments.byId does not map or whose level is 0 or less; the game
     * appends a new entry instead.
     */
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> on = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(this);
        on.put(enchantment, level);
        net.minecraft.world.item.enchantment.EnchantmentHelper.m_44865_(on, this);
    }

    public int getEnchantmentLevel(net.minecraft.world.item.enchantment.Enchantment enchantment) {
        Integer level = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(this).get(enchantment);
        return level == null ? 0 : level;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
