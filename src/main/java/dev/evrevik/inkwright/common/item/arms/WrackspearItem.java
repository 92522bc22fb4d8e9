package dev.evrevik.inkwright.common.item.arms;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.ReachingArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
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
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The Wrackspear: a thrown spear fired through the {@link WeftShotEntity}
 * rig. It flies out until it has covered its turn distance (or the shot
 * dies), then travels back toward the holder, cutting every huntable
 * entity it passes once per return, and seats in the hand again.
 *
 * <p>State is kept in a tag on the item stack; letting the spear leave
 * the hands while a throw is in flight loses the throw.
 */
public class WrackspearItem extends Item {

    /** Weft spent per throw. */
    public static final float COST = 18F;
    /** Distance flown outward before the spear turns back. */
    public static final double TURN = 22D;
    public static final double THROW_MARK = 0.8D;
    public static final double TURN_MARK = 1.1D;
    public static final double SEAT_MARK = 0.7D;
    /** Effect size of the slash drawn on each struck target. */
    public static final double CUT_MARK = 0.7D;
    /** Trail arc values for the outbound and returning legs. */
    public static final float LINE_OUT = 1.0F;
    public static final float LINE_BACK = 2.0F;
    /** Base value for the returning blade's arc; a tick-driven angle is added to it. */
    public static final float HEAD_MARK = 1000F;

    private static final double CAST_SPEED = 2.4D;
    private static final double RETURN_SPEED = 1.9D;
    private static final float OUT_DAMAGE = 8F;
    private static final float BACK_DAMAGE = 5F;
    private static final int PIERCE = 2;
    /** Distance from the chest at which the returning spear is caught. */
    private static final double CAUGHT = 1.5D;
    /** Growth of the swept box around the return path. */
    private static final double SWEEP = 1.2D;
    /** Ticks the return may take before the spear seats anyway. */
    private static final int RETURN_LIMIT = 90;
    private static final int COOLDOWN = 18;
    private static final int COLOUR = 0xFF9EDBFF;
    public static final String LOOK = "arm_wrackspear";

    /** Main-hand attack modifiers. */
    private static final double DAMAGE = 4D;
    private static final double SWING = -2.9D;

    private static final int IDLE = 0;
    private static final int OUT = 1;
    private static final int BACK = 2;

    private static final String TAG = "inkwright:wrackspear";
    private static final String PHASE = "phase";
    private static final String SHOT = "shot";
    private static final String HEAD = "head";
    private static final String SINCE = "since";
    private static final String STRUCK = "struck";
    private static final String READY_AT = "readyAt";
    private static final String CHANGED_AT = "changedAt";

    public WrackspearItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (level.f_46443_) {
            // The throw itself is handled on the server.
            return InteractionResultHolder.m_19096_(held);
        }
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer wright)) {
            return InteractionResultHolder.m_19100_(held);
        }

        // Creates the state tag on first use. Tick handling reads it without creating it, so a
        // never-thrown stack stops at the null check there.
        CompoundTag state = held.m_41698_(TAG);
        if (state.m_128451_(PHASE) != IDLE) {
            say(wright, "away", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        // A missing READY_AT reads as 0, so a fresh stack is never blocked.
        if (level.m_46467_() < state.m_128454_(READY_AT)) {
            say(wright, "seating", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }
        if (!Initiation.isInitiated(wright)) {
            say(wright, "dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(held);
        }

        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(held);
        // Infinite weft skips both the charge and the sync. Otherwise the cost is taken before the
        // spear exists, so a failed check spawns nothing.
        if (!weft.isInfinite() && !weft.canAfford(COST)) {
            say(wright, "dry", ChatFormatting.DARK_AQUA);
            return InteractionResultHolder.m_19100_(held);
        } else if (!weft.isInfinite()) {
            weft.spend(COST);
            InkwrightNetwork.syncTo(wright, weft);
        }

        // Unit look direction. It sets both the flight direction and the orientation of the throw
        // shockwave.
        Vec3 eye = wright.m_20154_().m_82541_();
        Vec3 start = grip(wright);

        WeftShotEntity spear = new WeftShotEntity((EntityType) ModEntities.WEFT_SHOT.get(), server, wright);
        spear.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        spear.setForm(2);
        spear.setTint(COLOUR);
        spear.setShotDamage(OUT_DAMAGE);
        spear.setPierce(PIERCE);
        spear.setLook(LOOK);
        spear.fire(eye, CAST_SPEED);
        server.m_7967_(spear);

        state.m_128405_(PHASE, OUT);
        state.m_128356_(CHANGED_AT, level.m_46467_());
        state.m_128405_(SHOT, spear.m_19879_());
        state.m_128405_(SINCE, 0);
        state.m_128385_(STRUCK, new int[0]);
        put(state, HEAD, start);
        // Each throw costs one durability; the callback runs for the throwing hand if the stack
        // breaks.
        held.m_41622_(1, wright, user -> user.m_21190_(hand));

        try (Sfx.As voice = Sfx.as(LOOK)) {
            Sfx.shockwave(server, start, eye, THROW_MARK, COLOUR);
        }
        server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.9F, 1.1F);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // All flight is driven here on the server, for whichever inventory slot holds the stack.
        if (level.f_46443_ || !(level instanceof ServerLevel server)
                || !(entity instanceof ServerPlayer wright)) return;
        CompoundTag state = stack.m_41737_(TAG);
        if (state == null || state.m_128451_(PHASE) == IDLE) return;

        // Checked before any phase work so a throw never advances for a stack that has left the
        // hands, including one whose hotbar slot is no longer selected.
        if (!holds(wright, stack)) {
            lose(server, state, wright);
            return;
        }
        Vec3 head = read(state, HEAD);
        if (head == null) {
            lose(server, state, wright);
            return;
        }

        try (Sfx.As voice = Sfx.as(LOOK)) {
            // Any phase other than OUT is handled as the return leg.
            if (state.m_128451_(PHASE) == OUT) outbound(server, wright, state, head);
            else homeward(server, wright, state, head);
        }
    }

    private void outbound(ServerLevel server, ServerPlayer wright, CompoundTag state, Vec3 head) {
        Vec3 from = head;

        // Starts true so that a missing or dead shot takes the turn branch below.
        boolean spent = true;
        Entity shot = server.m_6815_(state.m_128451_(SHOT));
        // With TURN 22 and CAST_SPEED 2.4 the turn comes when SINCE reads 10: 9 × 2.4 = 21.6 falls
        // short, 10 × 2.4 = 24 does not.
        if (shot instanceof WeftShotEntity spear && spear.m_6084_()) {
            head = spear.m_20182_();
            // Turns once the ticks flown times the cast speed reach the turn distance.
            spent = state.m_128451_(SINCE) * CAST_SPEED >= TURN;
            trail(server, from, head, LINE_OUT);
            put(state, HEAD, head);
            // Once the spear turns, its entity is removed; the return leg exists only as the HEAD
            // position in the tag, advanced each tick by homeward.
            if (spent) spear.m_146870_();
        }
        // else: a missing or dead shot turns back at once from the last
        // recorded head position.

        int since = state.m_128451_(SINCE) + 1;
        state.m_128405_(SINCE, since);
        if (!spent) return;
        state.m_128405_(PHASE, BACK);
        // SINCE and STRUCK restart at the turn, so the return limit and the once-per-return rule
        // count from here.
        state.m_128405_(SINCE, 0);
        state.m_128385_(STRUCK, new int[0]);
        // Aims at 0.6 of the holder's height, the same point homeward steers to. A near-zero
        // vector falls back to UP instead of being normalised.
        Vec3 toward = wright.m_20182_().m_82520_(0, wright.m_20206_() * 0.6, 0).m_82546_(head);
        Sfx.shockwave(server, head, toward.m_82556_() < 1.0E-6D ? Sfx.UP : toward.m_82541_(),
                TURN_MARK, COLOUR);
        server.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_, SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8F, 0.9F);
    }

    private void homeward(ServerLevel server, ServerPlayer wright, CompoundTag state, Vec3 head) {
        Vec3 chest = wright.m_20182_().m_82520_(0, wright.m_20206_() * 0.6, 0);
        Vec3 toward = chest.m_82546_(head);
        double gap = toward.m_82553_();
        // The limit counts steps since the turn. SINCE must exceed 90, so there are at most 91
        // steps of up to 1.9 each (about 173 blocks) before the spear seats wherever the holder
        // stands.
        if (gap < CAUGHT || state.m_128451_(SINCE) > RETURN_LIMIT) {
            seat(server, state, chest);
            return;
        }

        // Capped at the remaining gap so the head never overshoots the chest. The gap is at least
        // CAUGHT here, so the normalise never sees a zero vector.
        Vec3 step = toward.m_82541_().m_82490_(Math.min(RETURN_SPEED, gap));
        Vec3 to = head.m_82549_(step);
        // Called before HEAD is updated so the swept box spans both the old and the new head
        // positions.
        cut(server, wright, state, head, to);
        trail(server, head, to, LINE_BACK);
        blade(server, to, step, state.m_128451_(SINCE));
        put(state, HEAD, to);

        state.m_128405_(SINCE, state.m_128451_(SINCE) + 1);
    }

    /**
     * Damages every huntable living entity in the box swept this tick,
     * each at most once per return; the struck ids are kept in the tag.
     * Invulnerability time is cleared so each hit lands.
     */
    private void cut(ServerLevel server, ServerPlayer wright, CompoundTag state, Vec3 from, Vec3 to) {
        // The box spans both points and grows 1.2 on every side. A 1.9 step along one axis gives a
        // box 4.3 long and 2.4 across.
        AABB sweep = new AABB(from, to).m_82400_(SWEEP);
        List<LivingEntity> in = server.m_6443_(
                LivingEntity.class, sweep, target -> WeftShotEntity.huntable(target, wright));
        if (in.isEmpty()) return;

        // Struck ids persist in the tag between ticks, so a target inside several consecutive
        // boxes takes BACK_DAMAGE only once per return.
        int[] done = state.m_128465_(STRUCK);
        List<Integer> struck = new ArrayList<>();
        for (int id : done) struck.add(id);

        Vec3 along = to.m_82546_(from);
        for (LivingEntity target : in) {
            if (struck.contains(target.m_19879_())) continue;
            struck.add(target.m_19879_());
            target.f_19802_ = 0;
            target.m_6469_(server.m_269111_().m_269075_(wright), BACK_DAMAGE);
            Sfx.slash(server, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0),
                    along, 25F, CUT_MARK, COLOUR);
        }

        int[] kept = new int[struck.size()];
        for (int i = 0; i < kept.length; i++) kept[i] = struck.get(i);
        state.m_128385_(STRUCK, kept);
    }

    /** Draws the returning blade as a short arc centred on the head along
     *  the step direction; the arc value turns with the tick. */
    private static void blade(ServerLevel server, Vec3 head, Vec3 step, int tick) {
        Vec3 dir = step.m_82556_() < 1.0E-8D ? Sfx.UP : step.m_82541_();
        Vec3 from = head.m_82546_(dir.m_82490_(0.55D));
        Vec3 to = head.m_82549_(dir.m_82490_(0.55D));
        // The angle steps 47 per tick and wraps at 360, so the value stays within 1000 to 1359.
        // For example, tick 3 gives 1000 + 141 = 1141.
        Sfx.arc(server, from, to, COLOUR, HEAD_MARK + (tick * 47) % 360);
    }

    private static void trail(ServerLevel server, Vec3 from, Vec3 to, float size) {
        // Endpoints that nearly coincide draw nothing, so an unmoved spear makes no zero-length
        // arc.
        if (from.m_82557_(to) <= 1.0E-6D) return;
        Sfx.arc(server, from, to, COLOUR, size);
    }

    private void seat(ServerLevel server, CompoundTag state, Vec3 at) {
        state.m_128405_(PHASE, IDLE);
        state.m_128356_(CHANGED_AT, server.m_46467_());
        // -1 marks that no shot is in flight.
        state.m_128405_(SHOT, -1);
        state.m_128385_(STRUCK, new int[0]);
        state.m_128356_(READY_AT, server.m_46467_() + COOLDOWN);
        Sfx.shockwave(server, at, Sfx.UP, SEAT_MARK, COLOUR);
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12516_,
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /** Ends a throw that can no longer return (spear out of the hands or
     *  its head position missing): removes the shot and starts a longer
     *  cooldown. */
    private void lose(ServerLevel server, CompoundTag state, ServerPlayer wright) {
        Entity shot = server.m_6815_(state.m_128451_(SHOT));
        if (shot != null) shot.m_146870_();
        state.m_128405_(PHASE, IDLE);
        state.m_128356_(CHANGED_AT, server.m_46467_());
        state.m_128405_(SHOT, -1);
        state.m_128385_(STRUCK, new int[0]);
        // A lost throw waits three times the seat cooldown: 54 ticks instead of 18.
        state.m_128356_(READY_AT, server.m_46467_() + COOLDOWN * 3);
        say(wright, "lost", ChatFormatting.DARK_GRAY);
        server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_144242_, SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    /** Grip point: just ahead of the face, on the sight line, slightly
     *  under the eye. */
    private static Vec3 grip(Player wright) {
        return wright.m_146892_()
                .m_82549_(wright.m_20154_().m_82541_().m_82490_(0.55D))
                .m_82520_(0, -0.2D, 0);
    }

    /** True while this exact stack is in either hand. */
    private static boolean holds(Player wright, ItemStack stack) {
        // Identity, not equality: a copy of the stack in a hand does not count, and any move out
        // of both hands loses the throw on the next tick.
        return wright.m_21205_() == stack || wright.m_21206_() == stack;
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting colour) {
        wright.m_5661_(Component.m_237115_("message.inkwright.wrackspear." + key)
                .m_130940_(colour), true);
    }

    private static void put(CompoundTag state, String prefix, Vec3 v) {
        state.m_128347_(prefix + "X", v.f_82479_);
        state.m_128347_(prefix + "Y", v.f_82480_);
        state.m_128347_(prefix + "Z", v.f_82481_);
    }

    @Nullable
    private static Vec3 read(CompoundTag state, String prefix) {
        // The X key stands for the whole position; put always writes all three.
        if (!state.m_128441_(prefix + "X")) return null;
        return new Vec3(state.m_128459_(prefix + "X"),
                state.m_128459_(prefix + "Y"), state.m_128459_(prefix + "Z"));
    }

    /** True when no throw is in flight for this stack. */
    public static boolean seated(ItemStack stack) {
        CompoundTag state = stack.m_41737_(TAG);
        return state == null || state.m_128451_(PHASE) == IDLE;
    }

    /** Game time of the last phase change, or {@code Long.MIN_VALUE} if
     *  none is recorded. */
    public static long changedAt(ItemStack stack) {
        CompoundTag state = stack.m_41737_(TAG);
        // Long.MIN_VALUE lets callers treat a stack with no recorded change as older than any game
        // time.
        return state != null && state.m_128441_(CHANGED_AT)
                ? state.m_128454_(CHANGED_AT) : Long.MIN_VALUE;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ReachingArmsClient
                        .attachWrackspear(consumer));
    }

    @Override
    public Multimap<Attribute,
            AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot, ItemStack stack) {
        // Attack modifiers apply in the main hand only; every other slot keeps the default.
        if (slot != EquipmentSlot.MAINHAND)
            return super.getAttributeModifiers(slot, stack);
        return ImmutableMultimap.<Attribute,
                AttributeModifier>builder()
                .put(Attributes.f_22281_,
                        new AttributeModifier(
                                f_41374_, "Wrackspear", DAMAGE,
                                AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_,
                        new AttributeModifier(
                                f_41375_, "Wrackspear", SWING,
                                AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip,
            TooltipFlag flag) {
        tip.add(Component.m_237115_("tooltip.inkwright.wrackspear.dormant").m_130940_(ChatFormatting.DARK_GRAY));
        // Cast to whole numbers for display: 18 and 22.
        tip.add(Component.m_237110_("tooltip.inkwright.wrackspear.armed",
                (int) COST, (int) TURN).m_130940_(ChatFormatting.AQUA));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // The state tag is rewritten every tick while a throw is in flight; comparing only slot
        // and item keeps those writes from replaying the equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
