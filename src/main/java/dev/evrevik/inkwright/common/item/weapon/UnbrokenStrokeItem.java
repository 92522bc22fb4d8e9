package dev.evrevik.inkwright.common.item.weapon;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Unbroken Stroke — a blade that is readied by holding it and then strikes a single line ahead of the Wielder.
 *
 * <ul>
 *   <li><b>Cost.</b> Held to ready it — the windup drinks {@value #POUR_PER_TICK} Weft each tick for
 *       {@value #POUR_TICKS} ticks. Running dry, being hurt or lacking Initiation lifts the blade early, and
 *       the Weft already poured is lost.</li>
 *   <li><b>Effect.</b> Once laid, the next hit with the blade sweeps a line {@value #LINE_REACH} blocks long,
 *       dealing {@value #LINE_DAMAGE} damage to every body along it and drawing the line and a slash at each
 *       struck body.</li>
 * </ul>
 *
 * <p>The charge is kept on the stack and spent by {@link #m_7579_}. Its effects are drawn under the look
 * {@value #LOOK}.
 */
public class UnbrokenStrokeItem extends Item {
    /** How long the Wielder holds the blade before the cut is ready to strike. */
    public static final int POUR_TICKS = 80;
    /** Weft drunk each tick of the windup. */
    public static final float POUR_PER_TICK = 0.55F;

    /** How far along the held line the cut reaches, in blocks. */
    private static final double LINE_REACH = 9.0;
    /** Half the width across the line within which a target is struck. */
    private static final double LINE_HALF_WIDTH = 1.2;
    /** Damage dealt to each body along the line. */
    private static final float LINE_DAMAGE = 9.0F;
    // The attack attributes the blade carries in the main hand.
    private static final double BASE_DAMAGE = 5.0;
    private static final double SWING = -2.4;
    /** Look name the effects are drawn under. */
    public static final String LOOK = "weapon_unbroken_stroke";
    /** Where the drawn line starts along the aim, and the size of each slash, in blocks. */
    public static final double LINE_START = 0.8;
    public static final double TICK_MARK = 0.8;
    /** How long the drawn effects last, in ticks. */
    public static final int LINE_LIFE = 26;
    /** Colour of the drawn line. */
    private static final int COLOUR = 0xFFD8E4F2;

    private static final String TAG = "inkwright:unbroken_stroke";
    private static final String LAID = "laid";

    public UnbrokenStrokeItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW; // drawn back and held while the windup runs
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return POUR_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A laid blade refuses a new windup, so the stored charge is never overwritten by another
        // one.
        if (laid(held)) {
            return InteractionResultHolder.m_19100_(held); // ready and waiting — strike, don't recast
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        // Weft is spent only on the server; the client only plays the held pose.
        if (level.f_46443_ || !(living instanceof Player player)) {
            return;
        }
        // Checked before the hurt and Weft checks, so a player who is not Initiated is stopped
        // before any Weft is spent.
        if (!initiated(player)) {
            lift(player, "message.inkwright.unbroken_stroke.dead"); // not Initiated — stop before spending anything
            return;
        }
        if (player.f_20916_ > 0) {
            lift(player, "message.inkwright.unbroken_stroke.lifted"); // being hurt breaks the windup
            return;
        }
        // With no Weft capability the windup stops silently, with no message or sound.
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            player.m_5810_();
            return;
        }
        // An infinite Weft skips both the check and the spend, so it can never run dry.
        if (!weft.isInfinite() && !weft.canAfford(POUR_PER_TICK)) {
            lift(player, "message.inkwright.unbroken_stroke.dry"); // too little Weft for another tick of the windup
            return;
        }
        if (!weft.isInfinite()) {
            weft.spend(POUR_PER_TICK);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity holder, int remaining) {
        if (level.f_46443_ || !(holder instanceof Player player)) {
            return;
        }
        // remaining counts down from the use duration, so this is the number of ticks held.
        // Released at remaining 50 gives 30 ticks, shown as (int) (0.55 * 30) = 16 Weft lost,
        // rounded down.
        int poured = m_8105_(stack) - remaining;
        // Skipped once the charge is laid, so a finished windup shows no "let go" message.
        if (poured > 0 && !laid(stack)) {
            player.m_5661_(Component.m_237110_("message.inkwright.unbroken_stroke.let_go",
                            (int) (POUR_PER_TICK * poured)).m_130940_(ChatFormatting.DARK_GRAY), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 0.6F);
        }
    }

    /** Stops the windup, telling the player why; the Weft already poured stays spent. */
    private static void lift(Player player, String message) {
        player.m_5810_();
        player.m_5661_(Component.m_237115_(message).m_130940_(ChatFormatting.DARK_GRAY), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 0.6F);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
        if (level.f_46443_ || !(living instanceof Player player)) {
            return stack;
        }
        // The charge lives on this stack's tag, so each blade holds its own charge, and a laid
        // blade keeps it until a hit spends it.
        stack.m_41698_(TAG).m_128379_(LAID, true);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8F, 1.35F);
        player.m_5661_(Component.m_237115_("message.inkwright.unbroken_stroke.laid")
                .m_130940_(ChatFormatting.AQUA), true);
        return stack;
    }

    /**
     * On a hit with a laid blade by an Initiated player, spends the charge and strikes every body along the
     * line ahead of the player's eyes, then draws the line and a slash at each struck body.
     */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity holder) {
        // Always returns true, so the hit itself is never cancelled, even when no cut is made.
        if (!(holder instanceof Player player) || player.m_9236_().f_46443_) {
            return true;
        }
        // Without Initiation the charge is neither spent nor struck; it stays laid for a later
        // hit.
        if (!laid(stack) || !initiated(player)) {
            return true;
        }
        // The flag is cleared before any damage is dealt, so one charge gives exactly one cut.
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag != null) {
            tag.m_128473_(LAID);
        }

        // Sweep the held line; every body inside the corridor, in front of the player and in reach, takes the cut.
        Vec3 eye = player.m_146892_();
        // The aim is normalised so that forward and off below are distances in blocks.
        Vec3 aim = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(aim.m_82490_(LINE_REACH));
        // The box is only a coarse first filter: it covers corners outside the corridor and
        // reaches 1.2 blocks behind the eye. The exact tests follow.
        AABB along = new AABB(eye, end).m_82400_(LINE_HALF_WIDTH);
        // Only the holder is excluded, so the body that was hit is cut again if it stands in the
        // corridor.
        List<LivingEntity> caught = player.m_9236_().m_6443_(LivingEntity.class, along,
                candidate -> candidate != player && candidate.m_6084_() && candidate.m_6097_());
        List<Double> struck = new ArrayList<>();
        for (LivingEntity body : caught) {
            // Players this player may not harm are passed over.
            if (body instanceof Player other && !player.m_7099_(other)) {
                continue;
            }
            Vec3 to = body.m_20191_().m_82399_().m_82546_(eye);
            double forward = to.m_82526_(aim);
            // forward is the distance along the aim to the body's centre. Bodies behind the eye or
            // past 9 blocks are dropped.
            if (forward < 0.0 || forward > LINE_REACH) {
                continue;
            }
            double off = to.m_82546_(aim.m_82490_(forward)).m_82553_();
            // Half the body's width is added, so a wide body is struck when its edge reaches the
            // corridor even though its centre lies outside it.
            if (off > LINE_HALF_WIDTH + body.m_20205_() * 0.5) {
                continue;
            }
            body.f_19802_ = 0; // clear the invulnerability window so the cut always lands
            body.m_6469_(player.m_269291_().m_269104_(player, player), LINE_DAMAGE);
            struck.add(forward);
        }

        if (player.m_9236_() instanceof ServerLevel server) {
            Vec3 from = eye.m_82549_(aim.m_82490_(LINE_START));
            // One key for the line and one for each slash, so effects struck in the same tick stay apart.
            long now = server.m_46467_();
            int key = Sfx.standingKey(player.m_20148_(), now);
            try (Sfx.As as = Sfx.as(LOOK, key, LINE_LIFE)) {
                Sfx.arc(server, from, end, COLOUR); // the line first, then a slash at each struck body
            }
            // Slashes are drawn in the order the bodies were caught, each at its forward distance
            // along the aim, not at the body's own position.
            for (double forward : struck) {
                Vec3 cut = eye.m_82549_(aim.m_82490_(forward));
                // How far down the line this hit sits, from 0 at the line's start to 1 at full reach.
                float down = (float) Math.max(0.0, Math.min(1.0, (forward - LINE_START) / (LINE_REACH - LINE_START)));
                // One key per struck body — several may stand in the line at once.
                int tick = Sfx.standingKey(player.m_20148_(), now, forward);
                try (Sfx.As as = Sfx.as(LOOK, tick, LINE_LIFE)) {
                    Sfx.slash(server, cut, aim, down, TICK_MARK, COLOUR);
                }
            }
            server.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.75F);
        }
        return true;
    }

    private static boolean laid(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128471_(LAID);
    }

    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
    }

    /** The blade glints while it holds a laid charge. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return laid(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        boolean ready = laid(stack);
        lines.add(Component.m_237115_(ready ? "tooltip.inkwright.unbroken_stroke.ready"
                        : "tooltip.inkwright.unbroken_stroke.blank")
                .m_130940_(ready ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        // Shows the full windup cost, (int) (0.55 * 80) = 44 Weft over 80 ticks.
        lines.add(Component.m_237110_("tooltip.inkwright.unbroken_stroke.trade",
                        (int) (POUR_PER_TICK * POUR_TICKS), POUR_TICKS).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.unbroken_stroke.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Writing or clearing the laid flag changes the stack, so the re-equip animation is
        // limited to slot or item changes. Without this it would replay on each charge.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    /** Main-hand attack damage and speed of the blade; other slots keep the defaults. */
    @Override
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot, ItemStack stack) {
        // Other slots fall back to the defaults, so the blade adds no attack stats when held in
        // the off hand.
        if (slot != EquipmentSlot.MAINHAND) {
            return super.getAttributeModifiers(slot, stack);
        }
        // Reuses the modifier ids inherited from Item, so these add to the player's base stats.
        // With the usual base of 1 damage and 4 speed, that is 6 damage at 1.6 attacks per second.
        return com.google.common.collect.ImmutableMultimap.<net.minecraft.world.entity.ai.attributes.Attribute,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier>builder()
                .put(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(f_41374_,
                                "Ruling blade", BASE_DAMAGE,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION))
                .put(net.minecraft.world.entity.ai.attributes.Attributes.f_22283_,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(f_41375_,
                                "Ruling blade", SWING,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION))
                .build();
    }
}
