package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A chain of strokes that carries the caster from enemy to enemy.
 *
 * <p>The first target is the body a bolt struck, or else the nearest enemy within {@link #FIRST} of
 * the cast point. Every {@link #STEP} ticks the caster is moved beside the nearest enemy not yet
 * struck, within {@link #ON} of the last stroke and in clear line from it, and hits it for twice the
 * weapon's damage. After at most {@link #MOST} strokes, or when no target is left, the caster is
 * returned to where the chain began.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Chainstep {
    private Chainstep() {}

    /** Figure colour. */
    public static final int INK = -6235905;
    /** Most strokes in one chain. */
    public static final int MOST = 8;
    /** How far the next target may be from the last stroke. */
    public static final double ON = 16.0;
    /** Ticks between strokes. */
    static final int STEP = 2;
    /** Search radius around the cast point when no bolt struck a body. */
    static final double FIRST = 3.0;
    static final int GHOST = 26;

    static final class Chain {
        final UUID wright;
        final ResourceKey<Level> dimension;
        final Vec3 start;
        final float yaw, pitch;
        final Set<UUID> struck = new HashSet<>();
        UUID last;
        Vec3 lastPoint;
        long next;
        int count;

        Chain(UUID wright, ResourceKey<Level> dimension, Vec3 start, float yaw, float pitch) {
            this.wright = wright;
            this.dimension = dimension;
            this.start = start;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    private static final List<Chain> CHAINS = new ArrayList<>();
    /** The body the bolt struck, keyed by wright. */
    private static final Map<UUID, Entity> BOLTED = new HashMap<>();

    /** How many strokes the last chain laid. */
    private static int lastCount;

    /**
     * Clears every chain, the bolted bodies and the last count; run when the server stops.
     */
    public static void forgetAll() {
        CHAINS.clear();
        BOLTED.clear();
        lastCount = 0;
    }

    /** The stroke count of the most recently finished chain. */
    public static int lastCount() {
        return lastCount;
    }

    /** How many chains are mid-stroke. */
    public static int stepping() {
        return CHAINS.size();
    }

    /** Remembers the first body a bolt struck, as the chain's first target. */
    public static void struck(Player caster, List<Entity> targets) {
        // Only the first target is kept, and it overwrites any earlier entry not yet used by
        // begin.
        if (!targets.isEmpty()) BOLTED.put(caster.m_20148_(), targets.get(0));
    }

    public static void begin(ServerLevel level, Player caster, Vec3 at) {
        Entity bolted = BOLTED.remove(caster.m_20148_());
        // A bolted body needs only be alive and not the caster; the enemy rule applies to the
        // fallback search and to later strokes.
        LivingEntity first = bolted instanceof LivingEntity body && body.m_6084_() && body != caster
                ? body : null;
        if (first == null) {
            // Nothing was struck: the nearest enemy in reach.
            first = level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(FIRST),
                            b -> enemy(b, caster)).stream()
                    .min(Comparator.comparingDouble(b -> b.m_20238_(at))).orElse(null);
        }
        if (first == null) {
            Ultimates.spare(caster);
            Passage.say(caster, "message.inkwright.chainstep.none");
            return;
        }
        // This check runs after the bolted entry is consumed, so a second cast mid-stroke still
        // spends that entry but starts no new chain.
        for (Chain old : CHAINS) if (old.wright.equals(caster.m_20148_())) return; // already mid-stroke
        Chain chain = new Chain(caster.m_20148_(), level.m_46472_(), caster.m_20182_(),
                caster.m_146908_(), caster.m_146909_());
        CHAINS.add(chain);
        strike(level, caster, chain, first);
    }

    static boolean enemy(LivingEntity body, Player wright) {
        // Players never count; a mob that is not an Enemy counts only when its m_5448_ is this
        // wright.
        if (!body.m_6084_() || body == wright || body instanceof Player || body.m_5833_()) return false;
        return body instanceof Enemy
                || (body instanceof Mob mob && mob.m_5448_() == wright);
    }

    /** Chest height of a body. */
    private static Vec3 chest(Entity body) {
        // A body 2.0 high gives a point 1.2 above its position.
        return body.m_20182_().m_82520_(0, body.m_20206_() * 0.6, 0);
    }

    private static void strike(ServerLevel level, Player wright, Chain chain, LivingEntity target) {
        // The first stroke measures from the caster; later strokes measure from the last chest
        // point.
        Vec3 from = chain.lastPoint != null ? chain.lastPoint : wright.m_20182_();
        Vec3 back = from.m_82546_(target.m_20182_());
        Vec3 flat = new Vec3(back.f_82479_, 0.0, back.f_82481_);
        // A target straight above or below leaves no horizontal direction, so the side is taken
        // opposite the caster's look, and (0, 0, -1) if that is vertical too.
        if (flat.m_82556_() < 1.0e-4) {
            Vec3 look = wright.m_20154_();
            flat = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        flat = flat.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, -1.0) : flat.m_82541_();
        // Beside it, off it by a distance proportionate to its width.
        Vec3 beside = target.m_20182_().m_82549_(flat.m_82490_(target.m_20205_() * 0.5 + 0.9));
        beside = Passage.standable(level, beside);
        // Yaw faces from the standing point towards the target, using atan2 of minus dx and dz.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(target.m_20185_() - beside.f_82479_), target.m_20189_() - beside.f_82481_));
        wright.m_146922_(yaw);
        wright.m_5616_(yaw);

        Kickback.put(wright, beside);
        // The weapon's attack damage plus its enchantment bonus against this target.
        ItemStack held = wright.m_21205_();
        float base = (float) wright.m_21133_(Attributes.f_22281_)
                + EnchantmentHelper.m_44833_(held, target.m_6336_());
        target.f_19802_ = 0;
        // Twice the base: an attack of 7 with a 2.5 bonus deals 19.
        target.m_6469_(level.m_269111_().m_269075_(wright), base * 2.0F);
        wright.m_21011_(InteractionHand.MAIN_HAND, true);
        if (!held.m_41619_()) held.m_41640_(target, wright);

        Vec3 chest = chest(target);
        // A ghost figure at the standing point, the cut at the target, and an arc from the last stroke.
        try (Sfx.As as = Sfx.as(UltimateFiguresA.CHAINSTEP)) {
            Sfx.ghost(level, beside, yaw, wright.m_19879_(), Chainstep.INK, Chainstep.GHOST);
            Sfx.vfx(level, "fig_chainstep_cut", chest, chest.m_82546_(beside.m_82520_(0, 1.2, 0)), 1.0F);
            if (chain.lastPoint != null) {
                Sfx.arc(level, chain.lastPoint, chest, Chainstep.INK, 30, Sfx.Voice.SILENT);
            }
        }
        level.m_5594_(null, BlockPos.m_274446_(chest),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 1.3F + chain.count * 0.05F);

        // The struck set keeps any body from being hit twice in one chain, and lastPoint is where
        // nextOf searches from.
        chain.struck.add(target.m_20148_());
        chain.last = target.m_20148_();
        chain.lastPoint = chest;
        chain.count++;
        chain.next = level.m_46467_() + STEP;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CHAINS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Chain> it = CHAINS.iterator();
        List<Chain> ended = new ArrayList<>();
        List<Object[]> steps = new ArrayList<>();
        while (it.hasNext()) {
            Chain chain = it.next();
            ServerLevel level = server.m_129880_(chain.dimension);
            Player wright = level == null ? null : level.m_46003_(chain.wright);
            // A caster who is gone or dead drops the chain without being returned home, and
            // lastCount is left unchanged.
            if (wright == null || !wright.m_6084_()) {
                it.remove();
                continue;
            }
            // A chain waits here until its tick; strike sets next to game time plus STEP, so a
            // stroke at tick 100 permits the next at tick 102.
            if (level.m_46467_() < chain.next) continue;
            // Reaching MOST ends the chain: with 8, the eighth stroke is the last, and the next
            // due tick sends the caster home.
            LivingEntity next = chain.count >= MOST ? null : nextOf(level, wright, chain);
            if (next == null) {
                it.remove();
                ended.add(chain);
                continue;
            }
            steps.add(new Object[]{level, wright, chain, next});
        }
        // Strikes land after the iteration over the chains is done.
        for (Object[] step : steps) strike((ServerLevel) step[0], (Player) step[1], (Chain) step[2], (LivingEntity) step[3]);
        // Homing comes after the strikes, and the caster is looked up again, so one not found gets
        // no return.
        for (Chain chain : ended) {
            ServerLevel level = server.m_129880_(chain.dimension);
            Player wright = level == null ? null : level.m_46003_(chain.wright);
            if (wright != null) home(level, wright, chain);
        }
    }

    private static LivingEntity nextOf(ServerLevel level, Player wright, Chain chain) {
        Vec3 from = chain.lastPoint;
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                new AABB(from, from).m_82400_(ON), body -> enemy(body, wright)
                        && !chain.struck.contains(body.m_20148_())
                        && chest(body).m_82557_(from) <= ON * ON);
        LivingEntity best = near.stream()
                .min(Comparator.comparingDouble(body -> chest(body).m_82557_(from))).orElse(null);
        if (best == null) return null;
        // Only a target in clear line from the last stroke.
        HitResult between = level.m_45547_(new ClipContext(from, chest(best),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, wright));
        // Only the nearest candidate is line-tested, so a block in its way ends the chain even if
        // a farther enemy is in clear line.
        return between.m_6662_() == HitResult.Type.MISS ? best : null;
    }

    private static void home(ServerLevel level, Player wright, Chain chain) {
        wright.m_146922_(chain.yaw);
        wright.m_5616_(chain.yaw);
        Kickback.put(wright, chain.start);
        // Only chains that come home set this; dropped or logged-out chains do not.
        lastCount = chain.count;
        try (Sfx.As as = Sfx.as(UltimateFiguresA.CHAINSTEP)) {
            Sfx.impact(level, chain.start, Screen.Impact.STRIKE, 32.0, Chainstep.INK);
        }
        level.m_5594_(null, BlockPos.m_274446_(chain.start),
                SoundEvents.f_12089_, SoundSource.PLAYERS, 0.6F, 1.8F);
        Passage.say(wright, "message.inkwright.chainstep.done", chain.count);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Iterator<Chain> it = CHAINS.iterator();
        while (it.hasNext()) {
            Chain chain = it.next();
            if (!chain.wright.equals(event.getEntity().m_20148_())) continue;
            it.remove();
            // A logout removes the chain and moves the body back to the start only in the same
            // dimension, with no homing effects.
            if (event.getEntity().m_9236_().m_46472_().equals(chain.dimension)) {
                event.getEntity().m_7678_(chain.start.f_82479_, chain.start.f_82480_, chain.start.f_82481_, chain.yaw, chain.pitch);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }
}
