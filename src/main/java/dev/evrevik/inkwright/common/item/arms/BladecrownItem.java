package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.ConjuredArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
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
 * <b>The Bladecrown</b>: using it raises a ring of {@link #RING} blades around the wielder
 * for a while. Each hit taken while blades stand spends one of them and softens the hit,
 * and if the striker can be hunted, a homing blade is sent back at it. Spent blades regrow
 * one at a time while the wielder's Weft lasts; using it again, or letting go of it,
 * lowers the crown.
 *
 * <p>The constants are also the numbers the tooltip shows.
 */
public class BladecrownItem extends Item {

    /** How many blades a full crown holds; one is spent per hit taken. */
    public static final int RING = 6;

    /** Weft to raise a full ring. */
    public static final float RAISE_COST = 12F;
    /** Weft to regrow one spent blade. */
    public static final float REGROW_COST = 3F;
    /** Ticks between regrown blades. */
    public static final int REGROW = 35;
    /** How long the crown stands once raised, in ticks (60 s). */
    public static final int STAND = 1200;

    /** The share of each hit a standing crown takes off. */
    public static final float GUARD = 0.4F;
    /** The counter-blade's own damage. */
    public static final float ANSWER_DAMAGE = 6F;
    /** The counter-blade's launch speed. */
    public static final double ANSWER_SPEED = 1.7D;
    /** The counter-blade's homing strength. */
    public static final float ANSWER_HOMING = 0.9F;
    /** The crown's tint. */
    public static final int TINT = 0xFF9EDBFF;

    /** The ring orbits this far from the wielder. */
    public static final double RADIUS = 0.95D;
    /** The ring sits this far above the top of the wielder. */
    public static final double LIFT = 0.42D;
    /** How long a drawn blade is. */
    public static final float BLADE_LENGTH = 0.95F;
    /** The ring's turn, degrees per tick. */
    private static final double SPIN = 1.9D;
    /** Ticks from raising to fully drawn blades. */
    public static final int RISE = 6;

    /** The look the effects and the counter-blade use. */
    public static final String LOOK = "arm_bladecrown";

    // Effect sizes: the shockwave when the ring is raised, the one at each seat when it
    // is lowered, the slash when a blade is spent and the one when a counter-blade leaves.
    public static final double RAISE_MARK = 1.52D;   // beyond the ring
    public static final double LOWER_MARK = 0.95F;
    /** The slash drawn where a spent blade leaves the ring. */
    public static final double LEAVE_MARK = 1.00D;
    /** The slash drawn along the counter-blade's launch. */
    public static final double LAUNCH_MARK = 1.40D;

    private static final String TAG = "inkwright:bladecrown";
    private static final String STANDING = "standing";
    private static final String RAISED_AT = "raisedAt";
    private static final String FALL_AT = "fallAt";
    private static final String NEXT_GROW = "nextGrow";

    public BladecrownItem(Properties props) {
        super(props);
    }

    // ── The shape of the crown ───────────────────────────────────────────

    /**
     * A seat's position in the ring: the seats circle above the given feet at the given
     * height, turning and bobbing with time. The client draws from the same numbers.
     */
    public static Vec3 slot(Vec3 feet, float height, int index, float time) {
        // Seats sit 360/RING = 60° apart and the whole ring turns SPIN degrees per tick; seat 2 at
        // time 100 is at 120 + 190 = 310°.
        double angle = index * (360D / RING) + time * SPIN;
        double radians = Math.toRadians(angle);
        // Angle 0 puts a seat on the +z side of the feet; the angle grows towards -x.
        double x = -Math.sin(radians);
        double z = Math.cos(radians);
        // Each seat bobs up to 0.08 above or below the ring height, with its own phase (index *
        // 1.7) so the blades don't rise and fall together.
        double up = height + LIFT + 0.08D * Math.sin(index * 1.7D + time * 0.06D);
        return new Vec3(
                feet.f_82479_ + x * RADIUS,
                feet.f_82480_ + up,
                feet.f_82481_ + z * RADIUS);
    }

    /**
     * The direction a blade in the given seat faces: outward from the wielder, tilted
     * upward. Unit vector.
     */
    public static Vec3 heading(Vec3 feet, float height, int index, float time) {
        Vec3 seat = slot(feet, height, index, time);
        Vec3 radial = new Vec3(seat.f_82479_ - feet.f_82479_, 0D, seat.f_82481_ - feet.f_82481_);
        // Falls back to +x so the normalise below never works on a near-zero vector.
        if (radial.m_82556_() < 1.0E-6D) radial = new Vec3(1D, 0D, 0D);
        // The flat outward direction gets LIFT added upward and is normalised again, which tilts
        // the blade about 23° above the horizontal (atan 0.42).
        return radial.m_82541_().m_82520_(0D, LIFT, 0D).m_82541_();
    }

    /**
     * How fully the blades are drawn, given the current game time, the moment the crown
     * was raised, and the partial tick.
     */
    public static float ramp(long now, long raisedAt, float partial) {
        // With no raise time, or a clock behind it, the blades count as fully drawn.
        if (raisedAt <= 0 || now < raisedAt) return 1F;
        // Fraction of RISE ticks since raising: 3 ticks in with partial 0.5 gives 3.5 / 6 ≈ 0.58,
        // clamped to 1 from tick 6 on.
        float t = (now - raisedAt + partial) / (float) RISE;
        return Mth.m_14036_(t, 0F, 1F);
    }

    // ── Readings ─────────────────────────────────────────────────────────

    /** How many blades still stand at the given game time. */
    public static int standing(ItemStack weave, long now) {
        CompoundTag tag = weave.m_41737_(TAG);
        // An unset fall time reads as 0, so a crown never raised, or already lowered, counts no
        // blades.
        if (tag == null || now >= tag.m_128454_(FALL_AT)) return 0;
        // The clamp keeps any stored count inside 0..RING.
        return Mth.m_14045_(tag.m_128451_(STANDING), 0, RING);
    }

    /** The game time the crown was raised, or {@code 0}. */
    public static long raisedAt(ItemStack weave) {
        CompoundTag tag = weave.m_41737_(TAG);
        return tag == null ? 0L : tag.m_128454_(RAISED_AT);
    }

    // ── Raising and lowering ─────────────────────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack weave = player.m_21120_(hand);
        // Only the server changes the tag, spends Weft or plays effects.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(weave);
        long now = level.m_46467_();
        // Creates the crown's tag on first use, so the checks below can read it unconditionally.
        CompoundTag tag = weave.m_41698_(TAG);

        // Using it while the crown stands lowers it.
        if (now < tag.m_128454_(FALL_AT)) {
            lower(level, player, tag);
            player.m_5661_(Component.m_237115_("message.inkwright.bladecrown.lowered")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResultHolder.m_19096_(weave);
        }

        // Only the initiated can raise it.
        if (!Initiation.isInitiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.bladecrown.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResultHolder.m_19100_(weave);
        }

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // A player without the Weft capability can't raise the crown.
        if (weft == null) return InteractionResultHolder.m_19100_(weave);
        // An infinite Weft skips both the check and the payment.
        if (!weft.isInfinite() && !weft.canAfford(RAISE_COST)) {
            player.m_5661_(Component.m_237115_("message.inkwright.bladecrown.dry")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 1.4F);
            return InteractionResultHolder.m_19100_(weave);
        }
        if (!weft.isInfinite()) weft.spend(RAISE_COST);

        // Raising always starts a full ring, even over a partly spent one that has timed out.
        tag.m_128405_(STANDING, RING);
        tag.m_128356_(RAISED_AT, now);
        // 1200 ticks from now; inventoryTick lowers the crown once this passes.
        tag.m_128356_(FALL_AT, now + STAND);
        // The first regrowth comes REGROW (35) ticks after raising.
        tag.m_128356_(NEXT_GROW, now + REGROW);

        // An arc from the band to each seat, and one shockwave around the ring.
        if (level instanceof ServerLevel server) {
            // Uses the same time value the client draws the ring with, so the arcs land on the
            // seats.
            float t = now;
            Vec3 centre = player.m_20182_().m_82520_(0D, player.m_20206_() + LIFT, 0D);
            try (Sfx.As done = Sfx.as(LOOK)) {
                for (int slot = 0; slot < RING; slot++) {
                    Sfx.arc(server, centre, slot(player.m_20182_(), player.m_20206_(), slot, t), TINT);
                }
                Sfx.shockwave(server, player.m_20182_().m_82520_(0D, player.m_20206_() + LIFT, 0D),
                        RAISE_MARK, TINT);
            }
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1F, 1.1F);
        return InteractionResultHolder.m_19096_(weave);
    }

    /** Lower the crown: a shockwave at each seat still standing, then clear the count
     *  and the timer. */
    private static void lower(Level level, Player player, CompoundTag tag) {
        if (level instanceof ServerLevel server) {
            // Only seats 0..count-1 hold blades, so only those get a shockwave.
            int seated = Mth.m_14045_(tag.m_128451_(STANDING), 0, RING);
            float t = level.m_46467_();
            try (Sfx.As done = Sfx.as(LOOK)) {
                for (int slot = 0; slot < seated; slot++) {
                    Vec3 point = slot(player.m_20182_(), player.m_20206_(), slot, t);
                    Vec3 out = heading(player.m_20182_(), player.m_20206_(), slot, t);
                    Sfx.shockwave(server, point, out, LOWER_MARK, TINT);
                }
            }
        }
        // Zeroing the fall time makes standing() read 0 and makes inventoryTick stop at once; the
        // raise and regrow times are left as they are.
        tag.m_128405_(STANDING, 0);
        tag.m_128356_(FALL_AT, 0L);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144242_, SoundSource.PLAYERS, 0.5F, 1.0F);
    }

    // ── Expiry and regrowth ──────────────────────────────────────────────

    @Override
    public void m_6883_(ItemStack weave, Level level, Entity entity, int slot, boolean selected) {
        // Only the server, and only for a player carrying the stack, runs expiry and regrowth.
        if (level.f_46443_ || !(level instanceof ServerLevel server) || !(entity instanceof Player player)) return;

        CompoundTag tag = weave.m_41737_(TAG);
        // A lowered or never-raised crown needs no ticking, which also keeps lower() from running
        // again every tick.
        if (tag == null || tag.m_128454_(FALL_AT) == 0L) return;
        long now = level.m_46467_();

        // The crown falls as soon as it leaves both hands.
        boolean held = player.m_21205_() == weave || player.m_21206_() == weave;
        // Compares stack identity, so a second crown in the other hand doesn't keep this one
        // standing.
        if (!held) {
            lower(level, player, tag);
            player.m_5661_(Component.m_237115_("message.inkwright.bladecrown.dropped")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return;
        }

        // The crown's time is up.
        if (now >= tag.m_128454_(FALL_AT)) {
            lower(level, player, tag);
            return;
        }

        // Regrow one blade per interval, up to RING.
        if (now < tag.m_128454_(NEXT_GROW)) return;
        // The next regrowth is scheduled before the full-ring and Weft checks, so a full ring or
        // an empty purse still waits a whole interval before trying again.
        tag.m_128356_(NEXT_GROW, now + REGROW);
        int seated = Mth.m_14045_(tag.m_128451_(STANDING), 0, RING);
        if (seated >= RING) return;

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return;
        // While blades still stand, an unpaid regrowth just skips; only an empty ring is lowered.
        if (!weft.isInfinite() && !weft.canAfford(REGROW_COST)) {
            if (seated == 0) lower(level, player, tag); // the ring dies with its purse
            return;
        }
        if (!weft.isInfinite()) weft.spend(REGROW_COST);
        // The new blade takes seat index `seated`, so standing blades always fill seats
        // 0..count-1.
        tag.m_128405_(STANDING, seated + 1);

        // An arc to the seat where the new blade now stands.
        try (Sfx.As done = Sfx.as(LOOK)) {
            Vec3 centre = player.m_20182_().m_82520_(0D, player.m_20206_() + LIFT, 0D);
            Sfx.arc(server, centre, slot(player.m_20182_(), player.m_20206_(), seated, now), TINT);
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.3F, 1.7F);
    }

    // ── The hook ─────────────────────────────────────────────────────────

    /**
     * Spends a standing blade whenever the wielder is hurt, softening the hit and
     * answering the striker.
     */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class CrownHooks {

        private CrownHooks() {}

        /**
         * One blade is spent, the hit loses {@value BladecrownItem#GUARD} of itself, and a
         * huntable living striker gets a homing counter-blade.
         */
        @SubscribeEvent
        public static void answer(LivingHurtEvent event) {
            // Only players on the server are guarded.
            if (!(event.getEntity() instanceof Player wright)
                    || !(wright.m_9236_() instanceof ServerLevel level)) return;
            ItemStack weave = worn(wright);
            if (weave.m_41619_()) return;
            long now = level.m_46467_();
            // Reads the fall time too, so an expired crown not yet lowered by inventoryTick guards
            // nothing.
            int seated = standing(weave, now);
            if (seated <= 0) return;

            Entity src = event.getSource().m_7639_();
            // Returns before anything is spent, so a self-inflicted hit keeps its full damage and
            // every blade.
            if (src == wright) return; // a self-strike answers nothing

            // The tag exists here, since a standing count above 0 came from it.
            CompoundTag tag = weave.m_41698_(TAG);
            tag.m_128405_(STANDING, seated - 1);

            // The hit keeps 60% of itself: 10 damage becomes 6.
            event.setAmount(event.getAmount() * 0.6F);

            // The spent blade leaves from its own seat, towards the striker.
            int slot = seated - 1;
            Vec3 feet = wright.m_20182_();
            Vec3 from = slot(feet, wright.m_20206_(), slot, now);
            Vec3 line;
            if (src == null) {
                // With no attacker, the slash follows the wielder's look.
                line = wright.m_20154_();
            } else {
                // Aims at the striker's mid-height.
                Vec3 aim = src.m_20182_().m_82520_(0D, src.m_20206_() * 0.5D, 0D);
                line = aim.m_82546_(from);
            }
            // When the seat almost touches the aim point, the look direction is used instead.
            if (line.m_82556_() < 1.0E-4D) line = wright.m_20154_();

            try (Sfx.As done = Sfx.as(LOOK)) {
                Sfx.slash(level, from, line.m_82541_(), 90F, LEAVE_MARK, TINT);
            }
            level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 1.8F);

            // A huntable living striker gets a homing counter-blade, free of charge.
            if (src instanceof LivingEntity living
                    && WeftShotEntity.huntable(living, wright)) {
                Vec3 aim = living.m_20182_().m_82520_(0D, living.m_20206_() * 0.5D, 0D)
                        .m_82546_(from);
                // Returning here skips only the counter-blade; the blade is already spent and the
                // hit already softened.
                if (aim.m_82556_() < 1.0E-6D) return;
                aim = aim.m_82541_();
                // The counter-blade costs no Weft.
                WeftShotEntity blade = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
                blade.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                blade.setTint(TINT);
                blade.setForm(2);
                blade.setShotDamage(ANSWER_DAMAGE);
                blade.setPierce(0);
                blade.setHoming(ANSWER_HOMING);
                blade.setLook(LOOK);
                blade.fire(aim, ANSWER_SPEED);
                level.m_7967_(blade);

                // A slash along the counter-blade's launch.
                try (Sfx.As done = Sfx.as(LOOK)) {
                    Sfx.slash(level, from, aim, 0F, LAUNCH_MARK, TINT);
                }
            }
        }

        /** The crown in either hand, main hand first, or the empty stack. */
        private static ItemStack worn(Player wright) {
            // Main hand first: with a crown in each hand, only the main-hand crown's blades are
            // spent.
            ItemStack main = wright.m_21205_();
            if (main.m_41720_() instanceof BladecrownItem) return main;
            ItemStack off = wright.m_21206_();
            if (off.m_41720_() instanceof BladecrownItem) return off;
            return ItemStack.f_41583_;
        }
    }

    // ── Tooltip + animation ──────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack weave, @Nullable Level level, List<Component> tooltip,
                                TooltipFlag flag) {
        // With no level there is no game time, so the tooltip shows the dormant line.
        int seated = level == null ? 0 : standing(weave, level.m_46467_());
        if (seated > 0) {
            tooltip.add(Component.m_237110_("tooltip.inkwright.bladecrown.armed", seated, RING)
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.m_237110_("tooltip.inkwright.bladecrown.dormant", RING)
                    .m_130940_(ChatFormatting.AQUA));
        }
        // The casts print the costs as whole numbers, 12 and 3.
        tooltip.add(Component.m_237110_("tooltip.inkwright.bladecrown.cost",
                (int) RAISE_COST, (int) REGROW_COST).m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.bladecrown.trade")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldWeave, ItemStack newWeave, boolean slotChanged) {
        // The crown's tag changes while it stands, so the same crown staying in the same slot
        // doesn't replay the equip animation.
        return slotChanged || oldWeave.m_41720_() != newWeave.m_41720_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Runs only on the client, so client render classes are never loaded on a server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ConjuredArmsClient.attachBladecrown(consumer));
    }
}
