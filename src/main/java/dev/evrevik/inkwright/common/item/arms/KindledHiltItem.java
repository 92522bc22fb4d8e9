package dev.evrevik.inkwright.common.item.arms;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.ImbuedArmsClient;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Kindled Hilt</b> — a hilt that lights when used, for a charge of weft. While lit it hits
 * harder, swings faster and reaches further, drawing weft every tick it is held in a hand. It goes
 * out when used again, when it leaves the hand, or when the weft runs dry.
 */
public class KindledHiltItem extends Item {

    /** The weft spent to light the hilt. */
    public static final float IGNITE = 8.0F;
    /** Weft drawn each inventory tick while lit. */
    public static final float DRAIN = 0.35F;

    /** Attack damage bonus while unlit. */
    private static final double DARK_DAMAGE = 1.0;
    /** Attack damage bonus while lit. */
    private static final double LIT_DAMAGE = 7.0;
    /** Attack speed modifier while unlit. */
    private static final double DARK_SWING = -2.4;
    /** Attack speed modifier while lit. */
    private static final double LIT_SWING = -2.2;
    /** Extra entity reach while lit. */
    private static final double LIT_REACH = 1.0;
    /** Ticks between weft syncs while the lit hilt drains. */
    private static final int SYNC_EVERY = 10;

    /** Colour of the hilt's effects. */
    public static final int COLOUR = 0xFF9EDBFF;
    /** Effect style key for the hilt's visuals. */
    public static final String LOOK = "arm_kindled_hilt";

    /**
     * Sub-tag holding the hilt's state. lit() and changedAt() only read it, so a stack that has
     * never been used reads as unlit with no recorded change.
     */
    private static final String TAG = "inkwright:hilt";
    private static final String LIT = "lit";
    /** Game time the hilt last changed state. */
    private static final String CHANGED_AT = "changedAt";
    /** Stable UUID for the haft's reach modifier. */
    private static final UUID REACH_ID = UUID.fromString("8f2c41d6-5a90-4c1b-9e77-1c0a35b6d201");

    public KindledHiltItem(Properties properties) {
        super(properties);
    }

    // ---- lighting --------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Returns before anything changes, so the cost, the tag writes and the sounds below happen
        // only when f_46443_ is false.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(held);

        // A lit hilt always goes out when used, with no initiation or weft check and no refund of
        // the lighting cost.
        if (lit(held)) {
            douse(held, level, player);
            return InteractionResultHolder.m_19096_(held);
        }
        if (!Initiation.isInitiated(player)) {
            say(player, "message.inkwright.kindled_hilt.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        // Too little weft leaves the hilt dark, spends nothing and returns a failed result with a
        // message and a low sound.
        if (!weft.isInfinite() && !weft.canAfford(IGNITE)) {   // infinite weft skips the cost
            say(player, "message.inkwright.kindled_hilt.dry", ChatFormatting.DARK_AQUA);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 1.5F);
            return InteractionResultHolder.m_19100_(held);
        }
        // Spending and syncing go together so the wearer's weft is sent right after lighting.
        // Infinite weft skips both.
        if (!weft.isInfinite()) {
            weft.spend(IGNITE);
            sync(player, weft);
        }

        CompoundTag tag = held.m_41698_(TAG);
        tag.m_128379_(LIT, true);
        // Every toggle stamps the game time here, and douse() does the same.
        tag.m_128356_(CHANGED_AT, level.m_46467_());

        // A shockwave ring at the collar as the hilt lights.
        if (level instanceof ServerLevel server) {
            Vec3 aim = player.m_20154_().m_82541_();
            // The effect sits 0.7 blocks out along the look direction from m_146892_, then 0.25
            // blocks lower.
            Vec3 collar = player.m_146892_().m_82549_(aim.m_82490_(0.7)).m_82492_(0, 0.25, 0);
            try (Sfx.As ignored = Sfx.as("arm_kindled_hilt")) {
                Sfx.shockwave(server, collar, aim, 0.8, COLOUR);
            }
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 0.5F, 1.9F);
        return InteractionResultHolder.m_19096_(held);
    }

    /**
     * The sound plays only when a player is passed. A hilt that goes out because it left the hand
     * is doused with null, so it goes out silently.
     */
    private static void douse(ItemStack stack, Level level, @Nullable Player player) {
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128379_(LIT, false);
        tag.m_128356_(CHANGED_AT, level.m_46467_());
        if (player != null) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 0.4F, 1.8F);
        }
    }

    // ---- the live haft: drain + the watchdog ----------------------------------

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Unlit stacks and holders that are not players cost nothing. Only a lit stack held by a
        // player is drained.
        if (level.f_46443_ || !lit(stack)) return;
        if (!(holder instanceof Player player)) return;

        // A lit hilt that is in neither hand goes out.
        if (player.m_21205_() != stack && player.m_21206_() != stack) {
            // This compares references, so only this exact stack counts as held.
            douse(stack, level, null);
            return;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            douse(stack, level, player);
            return;
        }
        if (weft.isInfinite()) return;   // nothing to drain

        // The hilt goes out as soon as a full tick's drain can't be paid. A remainder below 0.35
        // is left in place.
        if (!weft.canAfford(DRAIN)) {
            douse(stack, level, player);
            say(player, "message.inkwright.kindled_hilt.guttered", ChatFormatting.DARK_AQUA);
            return;
        }
        weft.spend(DRAIN);
        // The drain is 0.35 per tick, but it is synced only when f_19797_ is a multiple of 10,
        // which is 3.5 weft between syncs. For example, 20 weft keeps the hilt lit for about 57
        // ticks.
        if (player.f_19797_ % SYNC_EVERY == 0) sync(player, weft);
    }

    // ---- the lit blade ---------------------------------------------------------

    /** A lit hit throws a slash effect and a sound; an unlit hit is plain. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity holder) {
        // Unlit hits and the f_46443_ side skip the effects. The result is true either way.
        if (!lit(stack) || holder.m_9236_().f_46443_) return true;

        if (holder.m_9236_() instanceof ServerLevel level) {
            Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
            Vec3 facing = holder.m_20154_().m_82541_();
            // The slash angle is 35 degrees on even game ticks and 145 on odd ones.
            float roll = (level.m_46467_() & 1L) == 0 ? 35.0F : 145.0F;
            try (Sfx.As ignored = Sfx.as("arm_kindled_hilt")) {
                Sfx.slash(level, at, facing, roll, 2.2, COLOUR);
            }
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_144242_, SoundSource.PLAYERS, 0.7F, 1.4F);
        }
        return true;   // the damage itself comes from the attribute modifiers below
    }

    /** Mainhand only: damage and attack speed depend on whether the hilt is lit; reach is
     *  granted only while lit. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Other slots get the defaults, so every bonus applies only from the main hand.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);

        boolean lit = lit(stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> built = ImmutableMultimap.builder();
        // Each attribute keeps the same inherited UUID whether lit or unlit; only the amount
        // changes, +7 damage lit against +1 dark.
        built.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Kindled Hilt",
                lit ? LIT_DAMAGE : DARK_DAMAGE, AttributeModifier.Operation.ADDITION));
        built.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Kindled Hilt",
                lit ? LIT_SWING : DARK_SWING, AttributeModifier.Operation.ADDITION));
        // Reach has no unlit entry. REACH_ID keeps this one modifier's identity fixed across
        // calls.
        if (lit) {
            built.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
                    REACH_ID, "Kindled Hilt", LIT_REACH, AttributeModifier.Operation.ADDITION));
        }
        return built.build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The glint shows only while the hilt is lit.
        return lit(stack);
    }

    // ---- state reads (all sides) -----------------------------------------------

    /** Whether the hilt is lit. */
    public static boolean lit(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128471_(LIT);
    }

    /** Game time of the last state change, or {@link Long#MIN_VALUE} if none is recorded. */
    public static long changedAt(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128441_(CHANGED_AT) ? tag.m_128454_(CHANGED_AT) : Long.MIN_VALUE;
    }

    private static void sync(Player player, Weft weft) {
        // Only a ServerPlayer receives the weft packet. Any other Player is skipped without error.
        if (player instanceof ServerPlayer wright) InkwrightNetwork.syncTo(wright, weft);
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        player.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    // ---- tooltip ---------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        boolean lit = lit(stack);
        lines.add(Component.m_237115_(lit ? "tooltip.inkwright.kindled_hilt.armed"
                        : "tooltip.inkwright.kindled_hilt.dormant")
                .m_130940_(lit ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // The cost is shown as the int 8. The damage is shown with one decimal place.
        lines.add(Component.m_237110_("tooltip.inkwright.kindled_hilt.cost", (int) IGNITE,
                String.format("%.1f", LIT_DAMAGE)).m_130940_(ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.kindled_hilt.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ---- ornamental render (the ImbuedArms bridge) ------------------------------

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Lighting and dousing rewrite the tag on the same item in the same slot, and that never
        // replays the re-equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    @Override
    @SuppressWarnings("removal")
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The client bridge class is only reached on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ImbuedArmsClient.attachKindledHilt(consumer));
    }
}
