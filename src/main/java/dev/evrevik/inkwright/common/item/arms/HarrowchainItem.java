package dev.evrevik.inkwright.common.item.arms;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.ReachingArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The <b>Harrowchain</b> - a thrown chain.
 *
 * <p>{@link #m_7203_} flings a chain-head forward along the
 * look; {@link #m_6883_} runs the throw - the head flying out,
 * hauling a struck body in, pulling the wright to a struck
 * block, or coiling back slack when it finds nothing. The
 * throw's state is kept in the stack's tag.</p>
 */
public class HarrowchainItem extends Item {

    /** Weft paid to fling the chain. */
    public static final float COST = 14.0F;

    /** How far the head flies before it coils slack. */
    public static final double REACH = 18.0;

    /** Blocks per tick the head flies out. */
    private static final double CAST_SPEED = 2.2;
    /** Blocks per tick the slack chain reels back. */
    private static final double SLACK_SPEED = 3.0;
    /** Blocks per tick the struck body is dragged in. */
    private static final double HAUL_SPEED = 1.15;
    /** Blocks per tick the wright is pulled toward the lodged head. */
    private static final double CLIMB_SPEED = 1.05;

    /** The damage dealt when the head strikes a body. */
    private static final float BITE = 5.0F;
    /** The distance at which a haul or climb counts as arrived. */
    private static final double ARRIVED = 2.2;
    /** Ticks a haul or climb may run before it ends. */
    private static final int HOLD_LIMIT = 50;
    /** Ticks before the chain can be flung again after a haul or
     *  climb ends. */
    private static final int COOLDOWN = 26;

    /**
     * Tint passed to every Sfx call this item makes.
     */
    private static final int COLOUR = 0xFF9EDBFF;
    /**
     * Main-hand-only attribute additions, applied in getAttributeModifiers.
     */
    private static final double DAMAGE = 4.0;
    private static final double SWING = -2.8;

    /** The chain's phases. */
    private static final int IDLE = 0;
    /**
     * Phases are stored as raw ints in the stack's tag, so these numbers are also the saved
     * format.
     */
    private static final int OUT = 1;
    private static final int HAUL = 2;
    private static final int CLIMB = 3;
    private static final int SLACK = 4;

    /**
     * All throw state lives under this one sub-tag. HEAD and AIM are each stored as three doubles
     * with X, Y and Z appended to the key.
     */
    private static final String TAG = "inkwright:harrowchain";
    private static final String PHASE = "phase";
    private static final String HEAD = "head";
    private static final String AIM = "aim";
    private static final String CAUGHT = "caught";
    private static final String SINCE = "since";
    private static final String READY_AT = "readyAt";
    private static final String CHANGED_AT = "changedAt";

    /**
     * Public copies of OUT to SLACK for callers of phase(). They must keep the same numbers, since
     * phase() returns the raw tag value.
     */
    public static final int PHASE_OUT = 1;
    public static final int PHASE_HAUL = 2;
    public static final int PHASE_CLIMB = 3;
    public static final int PHASE_SLACK = 4;

    public HarrowchainItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only the server runs the throw. The client returns success and changes nothing.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(held);
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer wright))
            return InteractionResultHolder.m_19100_(held);

        // The checks run in order: busy, cooldown, initiation, then weft. Weft is spent only after
        // every check passes.
        CompoundTag tag = held.m_41698_(TAG);
        if (tag.m_128451_(PHASE) != IDLE) {
            say(wright, "away", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        // A stack that has never been thrown has no READY_AT, which reads as 0, so it is always
        // ready.
        if (level.m_46467_() < tag.m_128454_(READY_AT)) {
            say(wright, "coiling", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!Initiation.isInitiated(wright)) {
            say(wright, "dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        // Infinite weft skips both the affordability check and the spend.
        if (!weft.isInfinite() && !weft.canAfford(COST)) {
            say(wright, "dry", ChatFormatting.DARK_AQUA);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!weft.isInfinite()) {
            weft.spend(COST);
            InkwrightNetwork.syncTo(wright, weft);
        }

        // The aim is normalised and fixed at the throw. The head keeps this line even if the
        // wright looks away.
        Vec3 aim = wright.m_20154_().m_82541_();
        Vec3 grip = grip(wright);

        // CAUGHT -1 means no body. SINCE counts pull ticks for HOLD_LIMIT. The head starts at the
        // grip.
        tag.m_128405_(PHASE, OUT);
        tag.m_128356_(CHANGED_AT, level.m_46467_());
        tag.m_128405_(CAUGHT, -1);
        tag.m_128405_(SINCE, 0);
        put(tag, HEAD, grip);
        put(tag, AIM, aim);

        // Each throw costs one durability. On break, the callback runs for the hand that threw.
        held.m_41622_(1, wright, broken -> broken.m_21190_(hand));

        Sfx.shockwave(server, grip, aim, 0.7, COLOUR);
        server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9F, 0.7F);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_ || !(level instanceof ServerLevel server)) return;
        if (!(entity instanceof ServerPlayer wright)) return;

        // Null until the first throw, so untouched stacks cost nothing per tick.
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null) return;
        int phase = tag.m_128451_(PHASE);
        if (phase == IDLE) return;
            // The throw lives only while this exact stack object is in the main or off hand.
            // Moving it elsewhere snaps the chain.
            if (!holds(wright, stack)) { snap(server, tag, wright); return; }

        Vec3 grip = grip(wright);
        Vec3 head = tag.m_128441_(HEAD + "X") ? read(tag, HEAD) : null;
        if (head == null) { snap(server, tag, wright); return; }

        // Each phase returns the head's new place, or null once it has ended the throw. An unknown
        // phase drops to idle with no cooldown.
        head = switch (phase) {
            case OUT -> out(server, wright, tag, grip, head);
            case HAUL -> haul(server, wright, tag, grip);
            case CLIMB -> climb(server, wright, tag, grip, head);
            case SLACK -> slack(server, wright, tag, grip, head);
            default -> { tag.m_128405_(PHASE, IDLE); yield null; }
        };

        // Once a phase has ended the throw (phase back to idle),
        // no head position is written back.
        if (head != null && tag.m_128451_(PHASE) != IDLE) put(tag, HEAD, head);
    }

    /** The head flies: sweep for a body, stop at a block, or run
     *  out of rope. Returns the head's new place, or {@code null}
     *  when the aim is missing. */
    @Nullable
    private Vec3 out(ServerLevel level, ServerPlayer wright, CompoundTag tag, Vec3 grip, Vec3 head) {
        Vec3 aim = read(tag, AIM);
        if (aim == null) { snap(level, tag, wright); return null; }
        // The head moves 2.2 blocks per tick. With a still wright it passes REACH on the 9th tick
        // (9 × 2.2 = 19.8 ≥ 18).
        Vec3 next = head.m_82549_(aim.m_82490_(CAST_SPEED));

        // Bodies are tested before blocks, so within one step a body wins over a block.
        LivingEntity body = firstBody(level, wright, head, next);
        if (body != null) return bite(level, wright, tag, body, aim);

        // Only collision shapes stop the head. Fluids are passed through.
        BlockHitResult stop = level.m_45547_(new ClipContext(head, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, wright));
        if (stop.m_6662_() == HitResult.Type.BLOCK) {
            // The hit point becomes the climb anchor and the stored head.
            Vec3 on = stop.m_82450_();
            tag.m_128405_(PHASE, CLIMB);
            tag.m_128405_(SINCE, 0);
            Vec3 face = new Vec3(stop.m_82434_().m_122429_(),
                    stop.m_82434_().m_122430_(), stop.m_82434_().m_122431_());
            Sfx.shockwave(level, on, face, 1.0, COLOUR);
            Sfx.fracture(level, on, face, 0.9, COLOUR);
            level.m_6263_(null, on.f_82479_, on.f_82480_, on.f_82481_,
                    SoundEvents.f_11744_, SoundSource.PLAYERS, 1.0F, 0.6F);
            return on;
        }

        // Reach is measured from the current grip, so a moving wright moves the limit. The head
        // still advances this tick.
        if (grip.m_82554_(next) >= REACH) {
            tag.m_128405_(PHASE, SLACK);
            say(wright, "short", ChatFormatting.DARK_GRAY);
        }
        return next;
    }

    /** The head strikes a body: a short sting, then the body is
     *  hauled in. */
    private Vec3 bite(ServerLevel level, ServerPlayer wright, CompoundTag tag,
                      LivingEntity body, Vec3 aim) {
        // Cleared before the hurt call so the bite applies even if the body was struck moments
        // ago.
        body.f_19802_ = 0;
        body.m_6469_(level.m_269111_().m_269075_(wright), BITE);
        tag.m_128405_(PHASE, HAUL);
        // The entity id is looked up again in this level each tick during the haul.
        tag.m_128405_(CAUGHT, body.m_19879_());
        tag.m_128405_(SINCE, 0);

        Vec3 at = centre(body);
        Sfx.shockwave(level, at, aim, 1.2, COLOUR);
        Sfx.slash(level, at, aim, 0.0F, 0.9, COLOUR);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11744_, SoundSource.PLAYERS, 1.1F, 0.8F);
        say(wright, "caught", ChatFormatting.AQUA);
        return at;
    }

    /** The struck body is dragged toward the grip. Returns the
     *  chain's far end, or {@code null} once the haul ends. */
    @Nullable
    private Vec3 haul(ServerLevel level, ServerPlayer wright, CompoundTag tag, Vec3 grip) {
        // If the body is missing or dead, the chain goes slack from the last stored head.
        Entity caught = level.m_6815_(tag.m_128451_(CAUGHT));
        if (!(caught instanceof LivingEntity body) || !body.m_6084_()) {
            // The caught body is gone or dead - the chain goes slack.
            tag.m_128405_(PHASE, SLACK);
            return tag.m_128441_(HEAD + "X") ? read(tag, HEAD) : null;
        }
        Vec3 at = centre(body);
        Vec3 toward = grip.m_82546_(at);
        // The haul ends within ARRIVED of the grip, or once SINCE passes HOLD_LIMIT. That allows
        // up to 51 pull ticks.
        if (toward.m_82553_() < ARRIVED || tag.m_128451_(SINCE) > HOLD_LIMIT) {
            landed(level, wright, tag, at);
            return null;
        }
        // Pull toward the grip with a slight lift.
        Vec3 pull = toward.m_82541_().m_82490_(HAUL_SPEED).m_82520_(0.0, 0.12, 0.0);
        body.m_20256_(pull);
        body.f_19864_ = true;
        // A dragged player's own client moves it, so the new motion is sent to that player
        // directly.
        if (body instanceof ServerPlayer dragged)
            dragged.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(dragged));
        tag.m_128405_(SINCE, tag.m_128451_(SINCE) + 1);
        return at;
    }

    /** The wright is pulled up the chain to where the head lodged
     *  in a block. Returns the anchor so the chain holds taut, or
     *  {@code null} on arrival / a give-up. */
    @Nullable
    private Vec3 climb(ServerLevel level, ServerPlayer wright, CompoundTag tag, Vec3 grip, Vec3 anchor) {
        Vec3 toward = anchor.m_82546_(grip);
        if (toward.m_82553_() < ARRIVED || tag.m_128451_(SINCE) > HOLD_LIMIT) {
            landed(level, wright, tag, anchor);
            return null;
        }
        // The wright's velocity is replaced each tick with a steady pull toward the anchor.
        wright.m_20256_(toward.m_82541_().m_82490_(CLIMB_SPEED));
        wright.f_19864_ = true;
        wright.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(wright));
        wright.m_183634_();
        tag.m_128405_(SINCE, tag.m_128451_(SINCE) + 1);
        return anchor;
    }

    /** Nothing was struck: the chain coils back slack to hand,
     *  and the wright may cast again after it settles. */
    @Nullable
    private Vec3 slack(ServerLevel level, ServerPlayer wright, CompoundTag tag, Vec3 grip, Vec3 head) {
        Vec3 toward = grip.m_82546_(head);
        // The chain settles once the head is within one step of the grip. This rest is 13 ticks,
        // half the 26 used after a haul, climb or snap.
        if (toward.m_82553_() < SLACK_SPEED) {
            coil(level, tag, grip, 13);
            return null;
        }
        return head.m_82549_(toward.m_82541_().m_82490_(SLACK_SPEED));
    }

    /** A haul or climb ends on arrival or at {@link #HOLD_LIMIT}:
     *  stamp an impact ring, a thump, and coil the chain. */
    private void landed(ServerLevel level, ServerPlayer wright, CompoundTag tag, Vec3 at) {
        // The 26-tick rest here equals COOLDOWN, but is written as a literal.
        Sfx.shockwave(level, at, Sfx.UP, 1.6, COLOUR);
        Kickback.thump(level, at, 0.35F, 10.0);
        coil(level, tag, at, 26);
    }

    /** End the cast: the chain coils home and re-arms after {@code rest} ticks. */
    private void coil(ServerLevel level, CompoundTag tag, Vec3 at, int rest) {
        // Only phase, CAUGHT and timings are reset. HEAD and AIM stay in the tag.
        tag.m_128405_(PHASE, IDLE);
        tag.m_128356_(CHANGED_AT, level.m_46467_());
        tag.m_128405_(CAUGHT, -1);
        tag.m_128356_(READY_AT, level.m_46467_() + rest);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11794_, SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    /** Drop the chain at once - no longer held, or its state lost. */
    private void snap(ServerLevel level, CompoundTag tag, ServerPlayer wright) {
        // Same reset and 26-tick rest as landing, with no sound or effects.
        tag.m_128405_(PHASE, IDLE);
        tag.m_128356_(CHANGED_AT, level.m_46467_());
        tag.m_128405_(CAUGHT, -1);
        tag.m_128356_(READY_AT, level.m_46467_() + 26L);
        say(wright, "snapped", ChatFormatting.DARK_GRAY);
    }

    @Nullable
    private static LivingEntity firstBody(ServerLevel level, Player wright, Vec3 from, Vec3 to) {
        // The segment's box is grown by 0.8 on every side. The candidate nearest the segment's
        // start wins.
        AABB swept = new AABB(from, to).m_82400_(0.8);
        List<LivingEntity> found = level.m_6443_(LivingEntity.class, swept,
                target -> WeftShotEntity.huntable(target, wright));
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (LivingEntity candidate : found) {
            double sqr = candidate.m_20238_(from);
            if (sqr < bestSqr) { bestSqr = sqr; best = candidate; }
        }
        return best;
    }

    /**
     * Server-side grip: 0.42 along the look from the eyes, then 0.24 down. gripOf must keep the
     * same offsets.
     */
    private static Vec3 grip(Player wright) {
        return wright.m_146892_()
                .m_82549_(wright.m_20154_().m_82541_().m_82490_(0.42))
                .m_82520_(0.0, -0.24, 0.0);
    }

    private static Vec3 centre(LivingEntity body) {
        return body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.5, 0.0);
    }

    private static boolean holds(Player wright, ItemStack stack) {
        // Identity test, so an equal but copied stack does not count.
        return wright.m_21205_() == stack || wright.m_21206_() == stack;
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting style) {
        wright.m_5661_(
                Component.m_237115_("message.inkwright.harrowchain." + key).m_130940_(style), true);
    }

    private static void put(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "X", value.f_82479_);
        tag.m_128347_(key + "Y", value.f_82480_);
        tag.m_128347_(key + "Z", value.f_82481_);
    }

    @Nullable
    private static Vec3 read(CompoundTag tag, String key) {
        // Presence is judged by the X key alone. put always writes all three.
        if (!tag.m_128441_(key + "X")) return null;
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    // ── Client-side reads ─────────────────────────────────────

    /** The chain's current phase. */
    public static int phase(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag == null ? IDLE : tag.m_128451_(PHASE);
    }

    /** The chain-head's current place, or {@code null} at rest. */
    @Nullable
    public static Vec3 head(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag == null ? null : read(tag, HEAD);
    }

    /** The id of the struck body, or {@code -1}. */
    public static int caught(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // -1 both when nothing is caught and when the key is absent.
        return tag == null || !tag.m_128441_(CAUGHT) ? -1 : tag.m_128451_(CAUGHT);
    }

    /** Where the chain leaves the client's hand this frame. */
    public static Vec3 gripOf(Player wright, float partialTick) {
        // Client copy of grip using partial-tick eye position and look, so the drawn chain tracks
        // the hand between ticks.
        return wright.m_20299_(partialTick)
                .m_82549_(wright.m_20252_(partialTick).m_82541_().m_82490_(0.42))
                .m_82520_(0.0, -0.24, 0.0);
    }

    public static boolean thrown(ItemStack stack) {
        return phase(stack) != IDLE;
    }

    /** The game time the chain was last thrown or came to rest,
     *  or {@link Long#MIN_VALUE} when never. */
    public static long changedAt(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // Long.MIN_VALUE marks a stack that has never been thrown.
        return tag == null || !tag.m_128441_(CHANGED_AT)
                ? Long.MIN_VALUE : tag.m_128454_(CHANGED_AT);
    }

    @Override
    @SuppressWarnings("removal")
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The client hook is reached only on the client dist, so the server never loads that
        // class.
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ReachingArmsClient.attachHarrowchain(consumer));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        // Other slots get the base modifiers. The main hand adds DAMAGE to attack and SWING to
        // attack speed.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                        "Harrowchain", DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                        "Harrowchain", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.inkwright.harrowchain.dormant")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Cost and reach are cut to whole numbers for display: 14 and 18.
        lines.add(Component.m_237110_("tooltip.inkwright.harrowchain.armed", (int) COST, (int) REACH)
                .m_130940_(ChatFormatting.AQUA));
    }

    /** Re-equip only on a slot change or a different item. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // The tag changes every tick while thrown. Comparing only the item stops the re-equip
        // animation replaying.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
