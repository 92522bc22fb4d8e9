package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.ConjuredArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The <b>Hoardgate</b> - a gate that opens behind the wright on a hand of eight named arms.
 *
 * <p>{@link #m_7203_} opens the gate and deals the hand from the wright's hoard
 * ({@link HoardName#deal}); while it stands open, each use looses the next socket's arm as a
 * named shot, a sneaking use looses every arm left at once (the whole hand at once is the
 * {@code EA}), and a blow struck with the gate open lands the next arm by hand. The gate
 * lapses after {@link #OPEN_TICKS}, or shuts once the hand is spent or the gate leaves the
 * wright's hands. Every arm loosed is written into the {@link Hoard}.</p>
 *
 * <p>The gate's state is kept in the stack's tag.</p>
 */
public class HoardgateItem extends Item {

    /** Weft paid to open the gate. */
    public static final float COST = 16.0F;
    /** How long the gate stands open. */
    public static final int OPEN_TICKS = 200;
    /** Ticks between two arms loosed one at a time. */
    public static final int STREAM_GAP = 4;
    /** Ticks after the gate shuts before it will open again. */
    public static final int RECOVER = 30;
    /** How far the wright may aim and name a body. */
    public static final double REACH = 48.0;
    /** Ticks each arm of a volley hangs in its door before it flies, one after another. */
    public static final int VOLLEY_STAGGER = 2;

    /** Colour of the gate and its arms. */
    public static final int TINT = 0xFFE8C46A;

    /** The looks the gate's effects are tagged with. */
    public static final String LOOK_OPEN = "arm_hoardgate_open";
    public static final String LOOK_STREAM = "arm_hoardgate_stream";
    public static final String LOOK_NAMED = "arm_hoardgate_named";
    public static final String LOOK_VOLLEY = "arm_hoardgate_volley";
    public static final String LOOK_EA = "arm_hoardgate_ea";
    public static final String LOOK_FIST = "arm_hoardgate_fist";
    public static final String LOOK_LAPSE = "arm_hoardgate_lapse";
    public static final String LOOK_EMPTY = "arm_hoardgate_empty";
    public static final String LOOK_UNHELD = "arm_hoardgate_unheld";

    private static final String TAG = "inkwright:hoardgate";
    private static final String OPENED_AT = "openedAt";
    private static final String SHUTS_AT = "shutsAt";
    private static final String HAND = "hand";
    private static final String NEXT = "next";
    private static final String READY_AT = "readyAt";

    public HoardgateItem(Properties properties) {
        super(properties);
    }

    // ---- state --------------------------------------------------------------------------------

    /** Whether the gate stands open at {@code gameTime}. */
    public static boolean open(ItemStack stack, long gameTime) {
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null) return false;
        long opened = tag.m_128454_(OPENED_AT);
        // An openedAt of 0 is a shut gate.
        return opened > 0 && gameTime >= opened && gameTime < tag.m_128454_(SHUTS_AT);
    }

    // ---- use ----------------------------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only the server runs the gate. The client returns success and changes nothing.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(held);
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer wright))
            return InteractionResultHolder.m_19100_(held);
        long now = level.m_46467_();
        CompoundTag tag = held.m_41698_(TAG);
        if (now < tag.m_128454_(READY_AT)) return InteractionResultHolder.m_19100_(held);

        if (!open(held, now)) {
            return openGate(server, wright, tag, now)
                    ? InteractionResultHolder.m_19096_(held) : InteractionResultHolder.m_19100_(held);
        }
        int next = tag.m_128451_(NEXT);
        if (wright.m_6047_()) {
            volley(server, wright, tag, next);
        } else {
            stream(server, wright, tag, next);
        }
        return InteractionResultHolder.m_19096_(held);
    }

    /** Opens the gate and deals the hand. Refused before initiation, without weft, or mid-recovery. */
    private static boolean openGate(ServerLevel level, ServerPlayer wright, CompoundTag tag, long now) {
        if (!Initiation.isInitiated(wright)) {
            say(wright, "dead", ChatFormatting.DARK_GRAY);
            return false;
        }
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return false;
        if (!weft.isInfinite() && !weft.canAfford(COST)) {
            say(wright, "dry", ChatFormatting.DARK_AQUA);
            return false;
        }
        if (!weft.isInfinite()) {
            weft.spend(COST);
            InkwrightNetwork.syncTo(wright, weft);
        }

        // The hand is dealt from the names open to this wright, from a fresh seed each opening.
        int hand = HoardName.deal(HoardName.poolFor(wright), level.f_46441_.m_188505_());
        Hoard.dealt(wright, hand);
        tag.m_128356_(OPENED_AT, now);
        tag.m_128356_(SHUTS_AT, now + OPEN_TICKS);
        tag.m_128405_(HAND, hand);
        tag.m_128405_(NEXT, 0);
        tag.m_128356_(READY_AT, now + STREAM_GAP);

        Vec3 look = wright.m_20252_(1.0F).m_82541_();
        Vec3 middle = door(wright, 3.5);
        try (Sfx.As as = Sfx.as(LOOK_OPEN)) {
            // A small flash in every door, the threads that hang them from the wright, and the
            // star on the ground.
            for (int socket = 0; socket < 8; socket++) {
                Vec3 at = door(wright, socket);
                Sfx.shockwave(level, at, look, 0.6, TINT);
                Sfx.arc(level, wright.m_146892_(), at, TINT);
            }
            Sfx.shockwave(level, wright.m_20182_().m_82520_(0, 0.05, 0), 3.0, TINT);
        }
        level.m_6263_(null, middle.f_82479_, middle.f_82480_, middle.f_82481_, SoundEvents.f_11745_,
                SoundSource.PLAYERS, 0.8F, 0.6F);
        return true;
    }

    /** One arm out of its door, toward where the wright looks; a sighted body is named. */
    private static void stream(ServerLevel level, ServerPlayer wright, CompoundTag tag, int next) {
        if (next >= 8) return;
        HoardName name = HoardName.in(tag.m_128451_(HAND), next);
        Vec3 from = door(wright, next);
        LivingEntity sighted = sighted(wright);
        Vec3 aim = (sighted != null ? middle(sighted) : aimPoint(wright)).m_82546_(from);
        try (Sfx.As as = Sfx.as(LOOK_STREAM)) {
            Sfx.slash(level, from, aim, 0.0F, 1.4, TINT);
            Sfx.shockwave(level, from, aim, 0.9, TINT, Sfx.Voice.HUSHED);
        }
        if (sighted != null) {
            try (Sfx.As as = Sfx.as(LOOK_NAMED)) {
                Sfx.arc(level, from, middle(sighted), TINT);
            }
        }
        loose(level, wright, name, from, aim, sighted, 0);
        tag.m_128405_(NEXT, next + 1);
        tag.m_128356_(READY_AT, level.m_46467_() + STREAM_GAP);
        if (next + 1 >= 8) emptied(level, wright, tag);
    }

    /**
     * Every arm still in the gate at once, each from its own door. A whole hand loosed together
     * is the {@code EA}, which starts the clock that earns the Unwritten.
     */
    private static void volley(ServerLevel level, ServerPlayer wright, CompoundTag tag, int next) {
        if (next >= 8) return;
        List<HoardName> arms = HoardName.spread(tag.m_128451_(HAND));
        boolean ea = next == 0;
        LivingEntity sighted = sighted(wright);
        Vec3 target = sighted != null ? middle(sighted) : aimPoint(wright);
        Vec3 look = wright.m_20252_(1.0F).m_82541_();
        try (Sfx.As as = Sfx.as(ea ? LOOK_EA : LOOK_VOLLEY)) {
            for (int socket = next; socket < 8; socket++) {
                Vec3 from = door(wright, socket);
                Vec3 aim = target.m_82546_(from);
                if (!ea) Sfx.shockwave(level, from, aim, 0.5, TINT);
                // The EA looses together; a volley lets each door go a beat after the last.
                loose(level, wright, arms.get(socket), from, aim, sighted,
                        ea ? 0 : (socket - next) * VOLLEY_STAGGER);
            }
            if (ea) {
                Vec3 middle = door(wright, 3.5);
                Sfx.haze(level, middle, 1.6, TINT, 16);
                Sfx.shockwave(level, middle, look, 4.2, TINT);
                Sfx.shockwave(level, wright.m_20182_().m_82520_(0, 0.05, 0), 5.0, TINT);
            } else {
                Sfx.shockwave(level, wright.m_20182_().m_82520_(0, 0.05, 0), 3.5, TINT);
            }
        }
        if (ea) Hoard.eaFired(wright);
        level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, ea ? 1.0F : 0.8F, ea ? 0.5F : 0.8F);
        tag.m_128405_(NEXT, 8);
        emptied(level, wright, tag);
    }

    /** A named shot: the arm's own damage, speed, homing and pierce, carrying its name. */
    private static void loose(ServerLevel level, ServerPlayer wright, HoardName name, Vec3 from, Vec3 aim,
                              @Nullable LivingEntity mark, int dwell) {
        WeftShotEntity shot = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
        shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        shot.setTint(TINT);
        shot.setLook(WeftShotEntity.HOARD_ROUND);
        shot.setForm(name.heavy() ? WeftShotEntity.FORM_SPIKE : WeftShotEntity.FORM_SHARD);
        shot.setArm(name);
        shot.setShotDamage(name.damage());
        shot.setPierce(name.pierce());
        shot.setHoming(name.homing());
        if (mark != null) shot.setMark(mark.m_19879_());
        shot.setDwell(dwell);
        shot.fire(aim.m_82556_() < 1.0E-6 ? wright.m_20252_(1.0F) : aim, name.speed());
        level.m_7967_(shot);
        Hoard.loosed(wright, name);
    }

    // ---- the fist -----------------------------------------------------------------------------

    /** A blow struck while the gate is open lands the next arm by hand on the body struck. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!(attacker instanceof ServerPlayer wright) || !(wright.m_9236_() instanceof ServerLevel level)
                || !open(stack, level.m_46467_())) {
            return super.m_7579_(stack, target, attacker);
        }
        CompoundTag tag = stack.m_41698_(TAG);
        int next = tag.m_128451_(NEXT);
        if (next < 8) {
            HoardName name = HoardName.in(tag.m_128451_(HAND), next);
            Vec3 along = middle(target).m_82546_(wright.m_146892_());
            Vec3 at = middle(target);
            try (Sfx.As as = Sfx.as(LOOK_FIST)) {
                Sfx.slash(level, at, along, 0.0F, 1.1, TINT);
                Sfx.shockwave(level, at, along, 1.2, TINT);
            }
            WeftShotEntity.land(level, wright, target, name, along, TINT);
            Hoard.loosed(wright, name);
            tag.m_128405_(NEXT, next + 1);
            if (next + 1 >= 8) emptied(level, wright, tag);
        }
        return super.m_7579_(stack, target, attacker);
    }

    // ---- the gate standing open ---------------------------------------------------------------

    /** Runs the open gate on the server: it lapses on time and shuts when it leaves the hands. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (!(level instanceof ServerLevel server) || !(holder instanceof ServerPlayer wright)) return;
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null || tag.m_128454_(OPENED_AT) <= 0) return;
        long now = level.m_46467_();
        boolean inHand = wright.m_21205_() == stack || wright.m_21206_() == stack;
        if (!inHand) {
            // Let go of, the gate shuts on what it held; nothing counts as hanging.
            try (Sfx.As as = Sfx.as(LOOK_UNHELD)) {
                Sfx.smoke(server, wright.m_146892_(), 0.5, TINT, 16);
            }
            shut(tag, now);
            return;
        }
        if (now >= tag.m_128454_(SHUTS_AT)) {
            // The gate lapses on every arm still hanging in it.
            int hanging = 8 - Math.min(8, tag.m_128451_(NEXT));
            try (Sfx.As as = Sfx.as(LOOK_LAPSE)) {
                for (int socket = 8 - hanging; socket < 8; socket++) {
                    Sfx.shockwave(server, door(wright, socket), wright.m_20252_(1.0F), 0.6, TINT, Sfx.Voice.HUSHED);
                }
            }
            Hoard.lapsed(wright, hanging);
            server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(), SoundEvents.f_144242_,
                    SoundSource.PLAYERS, 0.6F, 0.8F);
            shut(tag, now);
        }
    }

    /** The last arm is gone: the gate closes on an empty hand. */
    private static void emptied(ServerLevel level, ServerPlayer wright, CompoundTag tag) {
        try (Sfx.As as = Sfx.as(LOOK_EMPTY)) {
            Sfx.smoke(level, door(wright, 3.5), 0.8, TINT, 20);
        }
        shut(tag, level.m_46467_());
    }

    private static void shut(CompoundTag tag, long now) {
        tag.m_128356_(OPENED_AT, 0);
        tag.m_128356_(READY_AT, now + RECOVER);
    }

    // ---- where ------------------------------------------------------------------------------

    /**
     * The door of socket {@code socket} (0 to 7, fractions between): eight doors in a low arc
     * over the wright's shoulders, behind the eye.
     */
    private static Vec3 door(Player wright, double socket) {
        Vec3 look = wright.m_20252_(1.0F).m_82541_();
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        double across = (socket - 3.5) * 0.55;
        // The outer doors sit lower than the middle ones.
        double lift = 0.9 - 0.04 * (socket - 3.5) * (socket - 3.5);
        return wright.m_146892_().m_82549_(look.m_82490_(-0.6)).m_82549_(side.m_82490_(across))
                .m_82520_(0, lift, 0);
    }

    /** The first solid block the eye meets within reach, else full reach along the look. */
    private static Vec3 aimPoint(Player wright) {
        Vec3 eye = wright.m_20299_(1.0F);
        Vec3 far = eye.m_82549_(wright.m_20252_(1.0F).m_82541_().m_82490_(REACH));
        HitResult hit = wright.m_9236_().m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, wright));
        return hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
    }

    /** The huntable body nearest the line of sight, within a narrow cone and reach, if any. */
    @Nullable
    private static LivingEntity sighted(Player wright) {
        Vec3 eye = wright.m_20299_(1.0F);
        Vec3 look = wright.m_20252_(1.0F).m_82541_();
        AABB box = new AABB(eye, eye.m_82549_(look.m_82490_(REACH))).m_82400_(4.0);
        LivingEntity best = null;
        double bestDot = 0.985;
        for (LivingEntity body : wright.m_9236_().m_6443_(LivingEntity.class, box,
                b -> WeftShotEntity.huntable(b, wright))) {
            Vec3 to = middle(body).m_82546_(eye);
            double distance = to.m_82553_();
            if (distance < 1.0E-3 || distance > REACH) continue;
            double dot = to.m_82490_(1.0 / distance).m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = body;
            }
        }
        return best;
    }

    private static Vec3 middle(LivingEntity body) {
        return body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0);
    }

    private static void say(ServerPlayer wright, String key, ChatFormatting colour) {
        wright.m_5661_(Component.m_237115_("message.inkwright.hoardgate." + key).m_130940_(colour), true);
    }

    // ---- presentation -------------------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        boolean standing = level != null && open(stack, level.m_46467_());
        lines.add(Component.m_237115_(standing ? "tooltip.inkwright.hoardgate.open"
                : "tooltip.inkwright.hoardgate.shut").m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("tooltip.inkwright.hoardgate.cost", (int) COST)
                .m_130940_(ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.hoardgate.use").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Re-equip only on a slot change or a different item. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // The tag changes with every arm loosed; comparing only the item keeps the arm still.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The client class is reached only on the client side, so a dedicated server never loads it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ConjuredArmsClient.attachHoardgate(consumer));
    }
}
