package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Not an axe for cutting enemies — a hook for catching what is to be undone.
 * Guard with it raised and part of a hit that lands on you is taken onto the
 * hook, and hauled back out of you as Weft to spend on casting.
 *
 * <p>It takes {@link #CATCH} of the blow off the hit and pays back
 * {@link #YIELD} Weft per point caught, capped at {@link #CATCH_CAP} and never
 * past a full pool.
 */
public class SeamHookItem extends Item {

    /** Fraction of a blocked blow taken onto the hook. */
    public static final float CATCH = 0.60f;

    /** Weft returned per point of hook. */
    public static final float YIELD = 2.4f;

    /** Most one catch will ever give back, however hard the blow. */
    public static final float CATCH_CAP = 22f;

    /** Ticks of raised hook before it counts as guarding, and not idling. */
    private static final int WIND = 5;

    /** Ticks between catches. */
    private static final int CADENCE = 20;

    /** Durability a catch wears off the hook. */
    private static final int WEAR = 6;

    private static final double DAMAGE = 3.0;
    private static final double SWING = -2.8;

    /**
     * CAUGHT_AT is stored on the hook stack, so the catch cadence stays with the hook, not the
     * player.
     */
    private static final String TAG = "inkwright:seam";
    private static final String CAUGHT_AT = "caughtAt";

    /** Effect style of the catch. */
    public static final String LOOK = "weapon_seam_hook";

    /** How far in front of the eyes the catch shows. */
    public static final double CATCH_REACH = 1.1;

    /** Size of the shockwave at the catch. */
    public static final double CATCH_MARK = 0.45;

    /** Ticks the catch effect lives. */
    public static final int CATCH_LIFE = 30;

    /**
     * The colour is packed as a 32-bit int with the top byte fully set.
     */
    private static final int COLOUR = 0xFFB7E4FF;

    public SeamHookItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // At 20 ticks a second, 72000 ticks is an hour, so a raised guard doesn't run out on its
        // own in normal play.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);

        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.seam_hook.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Starting use is what the hurt handler checks; it only catches after the hook has been up
        // for WIND (5) ticks.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(h -> h.isInitiated()).orElse(false);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> m = ImmutableMultimap.builder();
        m.put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                "Seam hook", DAMAGE, AttributeModifier.Operation.ADDITION));
        m.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                "Seam hook", SWING, AttributeModifier.Operation.ADDITION));
        return m.build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.inkwright.seam_hook.trade",
                Math.round(CATCH * 100f), Math.round(CATCH_CAP)).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.seam_hook.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Tag and durability changes from catches don't replay the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class TakingHooks {

        private TakingHooks() {
        }

        @SubscribeEvent
        public static void onLivingHurt(LivingHurtEvent event) {
            // These checks are cheapest first. Only a server player holding a raised, wound-up
            // seam hook goes further.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            if (!player.m_6117_() || player.m_21252_() < WIND) return;

            ItemStack held = player.m_21211_();
            if (!(held.m_41720_() instanceof SeamHookItem)) return;

            // Only working blows are caught, and only by an initiate.
            if (!isWorking(event.getSource()) || !initiated(player)) return;

            CompoundTag tag = held.m_41698_(TAG);
            long now = level.m_46467_();
            // Blows inside CADENCE (20) ticks of the last catch pass in full: a hit 10 ticks after
            // a catch is not touched.
            if (now - tag.m_128454_(CAUGHT_AT) < CADENCE) return;

            float incoming = event.getAmount();
            // A zero or negative blow is skipped before any wear or cooldown is charged.
            if (incoming <= 0f) return;

            Weft cap = player.getCapability(WeftCapability.WEFT).orElse(null);
            if (cap == null) return;

            // For a 10-point blow, 6 is caught and 14.4 Weft is owed. For 20, 12 is caught and
            // 28.8 is capped at 22. The gain is then cut to the room left in the pool.
            float caught = incoming * CATCH;
            float owed = Math.min(CATCH_CAP, caught * YIELD);
            float gained = Math.min(owed, cap.max() - cap.current());

            // The catch is taken off the blow, the cadence stamped, and the hook worn even when a
            // full pool gains nothing.
            event.setAmount(incoming - caught);
            tag.m_128356_(CAUGHT_AT, now);
            held.m_41622_(WEAR, player, h -> h.m_21190_(player.m_7655_()));

            if (gained > 0f) {
                // The gain never exceeds max - current, so this never overfills the pool.
                cap.set(cap.current() + gained, cap.max());
                InkwrightNetwork.syncTo(player, cap);
            }

            // A shockwave where the blow is caught, and an arc from there to the player.
            Vec3 eye = player.m_146892_();
            Vec3 toward = player.m_20154_().m_82541_();
            Vec3 source = event.getSource().m_7270_();
            // The source position is used only when it is more than 0.5 blocks from the eyes
            // (squared distance 0.25); otherwise the look direction is used.
            if (source != null && source.m_82557_(eye) > 0.25) {
                toward = source.m_82546_(eye).m_82541_();
            }
            // The catch shows CATCH_REACH (1.1) blocks toward the blow, dropped 0.2 below eye
            // level.
            Vec3 knot = eye.m_82549_(toward.m_82490_(SeamHookItem.CATCH_REACH)).m_82492_(0, 0.2, 0);
            int key = Sfx.standingKey(player.m_20148_(), now);
            // try-with-resources closes the effect scope even if one of the effects throws.
            try (Sfx.As as = Sfx.as(SeamHookItem.LOOK, key, SeamHookItem.CATCH_LIFE)) {
                Sfx.shockwave(level, knot, toward, SeamHookItem.CATCH_MARK, SeamHookItem.COLOUR);
                Sfx.arc(level, knot, eye.m_82492_(0, 0.5, 0), SeamHookItem.COLOUR, gained);
            }

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 0.9f);
            // The cast to int truncates: a gain of 14.4 reads as 14.
            player.m_5661_(Component.m_237110_(
                    "message.inkwright.seam_hook.caught", (int) gained).m_130940_(ChatFormatting.AQUA), true);
        }

        private static boolean isWorking(DamageSource source) {
            // Only these two damage types are caught; every other blow passes untouched.
            return source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_);
        }
    }
}
