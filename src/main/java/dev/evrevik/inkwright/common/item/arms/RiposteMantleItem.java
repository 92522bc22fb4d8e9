/*
 * Chest armour that keeps a quill count in its stack tag. Using an unarmed mantle spends Weft,
 * sets the count to QUILLS and then equips it. Each time a living attacker other than the wearer
 * hurts a wearer whose chest slot holds an armed mantle, one homing WeftShotEntity is fired back
 * and the count drops by one. quills and armed read the count and setQuills writes it, so the use
 * handler, the hurt hook, the glint check and the tooltip all see one shared value. With infinite
 * Weft, conjuring spends nothing.
 */
package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.WornArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.WornArms;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Riposte Mantle — a Weft-woven chestpiece that, once conjured, hangs armed with <b>6
 * quills</b>, each doing <b>5.5</b>. Strike the wearer and a quill leaps at the attacker;
 * once all are spent, the mantle must be conjured again. The quill count lives in the
 * stack's {@code inkwright:riposte_mantle} tag.
 */
public class RiposteMantleItem extends ArmorItem {
    /**
     * Weft spent per conjuring unless the pool is infinite; the dormant tooltip also shows it,
     * cast to an int (30).
     */
    public static final float CONJURE_COST = 30f;
    /**
     * Count written by every conjuring (a reset, not an addition) and the upper clamp applied on
     * every read.
     */
    public static final int QUILLS = 6;
    public static final float QUILL_DAMAGE = 5.5f;
    public static final double QUILL_SPEED = 2.1;
    public static final float QUILL_HOMING = 0.85f;
    /**
     * The quill starts RING_RADIUS out horizontally toward the attacker and RING_HEIGHT above the
     * wearer's position; RING_HEIGHT also places the conjuring shockwave.
     */
    public static final double RING_RADIUS = 0.72;
    public static final double RING_HEIGHT = 1.45;
    /**
     * Shared tint for the quill and every effect this item draws.
     */
    public static final int COLOUR = 0xFF9EDBFF;

    /** Effect look key. */
    public static final String LOOK = "arm_riposte_mantle";
    /** Hung — shockwave radius when the quills are conjured. */
    public static final double HUNG_MARK = 1.44;
    /** Answered — width of the slash when a quill is loosed. */
    public static final double ANSWER_MARK = 1.1;
    /** Spent — the last quill winked out. */
    public static final double SPENT_MARK = 0.8;

    /**
     * Compound under the stack tag, and the int field inside it, that hold the count.
     */
    private static final String TAG = "inkwright:riposte_mantle";
    private static final String LEFT = "quills";

    public RiposteMantleItem(Properties properties) {
        super(WornArms.WEFT_WEAVE, Type.CHESTPLATE, properties);
    }

    /** 0–{@link #QUILLS} quills still hanging. */
    public static int quills(ItemStack stack) {
        // A missing compound reads as 0, and the stored int is clamped into 0..QUILLS, so a stored
        // 9 reads as 6 and a stored -2 reads as 0.
        CompoundTag tag = stack.m_41737_(TAG);
        return tag == null ? 0 : Math.max(0, Math.min(QUILLS, tag.m_128451_(LEFT)));
    }

    /** A mantle stack that still holds quills. */
    public static boolean armed(ItemStack stack) {
        // The item type is checked first, so any other item in the chest slot counts as unarmed
        // even if it carries a compound under the same key.
        return stack.m_41720_() instanceof RiposteMantleItem && quills(stack) > 0;
    }

    private static void setQuills(ItemStack stack, int left) {
        // Creates the compound when absent. Negative values are stored as 0, but values above
        // QUILLS are stored as given and only clamped when read.
        stack.m_41698_(TAG).m_128405_(LEFT, Math.max(0, left));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client returns at once without touching the tag; every check and change below runs
        // only on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(held);
        // An already armed mantle is simply equipped; conjuring is refused while an armed one is worn.
        if (armed(held)) return super.m_7203_(level, player, hand);
        if (armed(player.m_6844_(EquipmentSlot.CHEST))) {
            say(player, "message.inkwright.riposte_mantle.worn", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!Initiation.isInitiated(player)) {
            say(player, "message.inkwright.riposte_mantle.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // Without a Weft capability the use fails silently, with no message.
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        if (!weft.isInfinite() && !weft.canAfford(CONJURE_COST)) {
            say(player, "message.inkwright.riposte_mantle.dry", ChatFormatting.DARK_AQUA);
            return InteractionResultHolder.m_19100_(held);
        }
        // Weft is spent before the count is set, and only after every refusal above has been
        // passed, so a refused use changes neither the pool nor the tag.
        if (!weft.isInfinite()) weft.spend(CONJURE_COST);
        setQuills(held, QUILLS);
        if (level instanceof ServerLevel server) {
            try (Sfx.As hung = Sfx.as(LOOK)) {
                Sfx.shockwave(server, player.m_20182_().m_82520_(0, RING_HEIGHT, 0), HUNG_MARK, COLOUR);
                Sfx.shake(server, player.m_20182_(), 1.2f, 8.0, 5);
            }
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.7f);
        say(player, "message.inkwright.riposte_mantle.hung", ChatFormatting.AQUA);
        // Falls through to the ArmorItem use so that the newly armed mantle is equipped by the
        // same use.
        return super.m_7203_(level, player, hand);
    }

    /** Striking the wearer: a quill leaps at the attacker, and the count goes down. */
    private static void loose(ServerPlayer wright, ItemStack mantle, LivingEntity attacker) {
        // Worked example: with the attacker offset (3, 2, 4) from the wearer, flat becomes (0.6,
        // 0, 0.8), and the quill starts at the wearer's position plus (0.432, 1.45, 0.576).
        ServerLevel level = wright.m_284548_();
        Vec3 toward = attacker.m_20182_().m_82546_(wright.m_20182_());
        Vec3 flat = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        // When the attacker is straight above or below the wearer, the horizontal length squared
        // is under 1e-6 and normalising it would fail, so the direction falls back to +Z.
        flat = flat.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 from = wright.m_20182_().m_82520_(0, RING_HEIGHT, 0).m_82549_(flat.m_82490_(RING_RADIUS));
        // Aims at 55% of the attacker's height above its position rather than at its feet.
        Vec3 mark = attacker.m_20182_().m_82520_(0, attacker.m_20206_() * 0.55, 0);
        Vec3 aim = mark.m_82546_(from);
        // If the launch point sits on the mark, the horizontal direction is used instead of a zero
        // vector.
        if (aim.m_82556_() < 1e-6) aim = flat;
        WeftShotEntity quill = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
        quill.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        quill.setTint(COLOUR);
        quill.setForm(2);
        quill.setShotDamage(QUILL_DAMAGE);
        quill.setPierce(0);                          // one quill, one strike
        quill.setHoming(QUILL_HOMING);
        quill.setLook(LOOK);
        quill.fire(aim, QUILL_SPEED);
        level.m_7967_(quill);
        // The count drops only after the quill has been added to the level. It cannot go below 0,
        // because the hook calls this only for an armed mantle and setQuills floors at 0.
        setQuills(mantle, quills(mantle) - 1);
        try (Sfx.As answer = Sfx.as(LOOK)) {
            Sfx.slash(level, from, aim.m_82541_(), 90f, ANSWER_MARK, COLOUR);
            // Reads the count after the decrement, so the smoke plays on the shot that takes it
            // from 1 to 0.
            if (quills(mantle) == 0) Sfx.smoke(level, from, SPENT_MARK, COLOUR, 22);
        }
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.6f, 1.8f);
        if (quills(mantle) == 0)
            wright.m_5661_(Component.m_237115_("message.inkwright.riposte_mantle.spent")
                    .m_130940_(ChatFormatting.GRAY), true);
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        // Non-server players are skipped, so no message is sent for them.
        if (player instanceof ServerPlayer wright)
            wright.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // One texture whatever the quill count.
        return "inkwright:textures/models/armor/riposte_mantle_layer_1.png";
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Returns armed, so this per-stack flag is true exactly while quills remain.
        return armed(stack);
    }

    /** Changing quill count must not replay the equip animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // A quill change keeps the same item, so only a slot change or a different item returns
        // true.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The armed line receives the remaining count as its argument; the dormant line receives
        // the conjuring cost.
        int left = quills(stack);
        lines.add(Component.m_237110_(left > 0 ? "tooltip.inkwright.riposte_mantle.armed"
                        : "tooltip.inkwright.riposte_mantle.dormant", left > 0 ? left : (int) CONJURE_COST)
                .m_130940_(left > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.riposte_mantle.trade")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.riposte_mantle.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * The hook: a living attacker other than the wearer striking an armed wearer gets a quill.
     */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class MantleHooks {
        private MantleHooks() {}

        /**
         * Checks run in order: the victim must be a server player, the worn chest stack must be
         * armed, the damage source's entity must be living, and it must not be the wearer. Each
         * hurt event that passes fires exactly one quill, whatever the damage.
         */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer wright)) return;
            ItemStack mantle = wright.m_6844_(EquipmentSlot.CHEST);
            if (!armed(mantle)) return;
            if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
            if (attacker == wright) return;
            loose(wright, mantle, attacker);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The client extensions are attached only on the client distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WornArmsClient.attachRiposteMantle(consumer));
    }
}
