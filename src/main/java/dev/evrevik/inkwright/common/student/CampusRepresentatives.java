/*
 * A villager joining the overworld on the server is queued as a Candidate unless its region is
 * already in the Ledger. At the end of each server tick, new arrivals move into the waiting list,
 * and up to 12 due candidates are handled. A candidate first waits 40 ticks; if its position is
 * not ready yet, it waits 100 ticks more, up to a limit. attempt checks the Ledger again, looks
 * for an existing representative within 72 blocks, finds a free spot, marks the region, and then
 * rolls for a school to spawn. The queues are cleared when the server stops, while the Ledger
 * keeps the visited regions with the save.
 */
package dev.evrevik.inkwright.common.student;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 在村民旁边遇见学派代表。
 *
 * <p>主世界里有村民出现时，它所在的区域（{@link #REGION} 见方）试一次：附近没有代表、
 * 村民身边找得到空位，就掷一次，掷中了在那里放一个随机学派的代表。每片区域只试一次。
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CampusRepresentatives {

    private CampusRepresentatives() {}

    /** 新来的村民先排队，过一会儿再处理。 */
    private static final List<Candidate> ARRIVING = new ArrayList<>();
    /**
     * The join handler only appends to ARRIVING, and those entries join WAITING before iteration
     * starts, so the loop never walks a list that is being added to.
     */
    private static final List<Candidate> WAITING = new ArrayList<>();

    private static final class Candidate {
        final ServerLevel level;
        final UUID villager;
        long due;
        int retries;

        Candidate(ServerLevel level, UUID villager) {
            this.level = level;
            this.villager = villager;
            // The candidate becomes due 40 game ticks after it is queued, measured by that level's
            // clock.
            this.due = level.m_46467_() + 40;
        }
    }

    /** 掷中的几率是 1 / CHANCE_DENOMINATOR。 */
    private static final int CHANCE_DENOMINATOR = 2;

    /** 一片区域的边长（方块）。 */
    public static final int REGION = 128;

    public static long region(BlockPos pos) {
        // x regions go in the high 32 bits and z in the low bits. floorDiv puts x = -1 in region
        // -1, not 0. With x = -1 and z = 300, the key is 0xFFFFFFFF00000002.
        return (long) Math.floorDiv(pos.m_123341_(), REGION) << 32
                ^ Math.floorDiv(pos.m_123343_(), REGION) & 0xFFFFFFFFL;
    }

    /**
     * 掷一次。掷中给一个随机学派，不中给 {@code null}。
     */
    public static @Nullable StudentRole roll(RandomSource rng) {
        // Half of rolls return null; a hit picks uniformly among all StudentRole values.
        if (rng.m_188503_(CHANCE_DENOMINATOR) != 0) return null;
        StudentRole[] all = StudentRole.values();
        return all[rng.m_188503_(all.length)];
    }

    @SubscribeEvent
    public static void joining(EntityJoinLevelEvent event) {
        if (!CampusTravel.available()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        if (!(event.getEntity() instanceof Villager villager)) return;

        // 这片区域试过了就跳过。
        if (Ledger.of(level).seen(region(villager.m_20183_()))) return;

        // Only the UUID is queued; the entity is looked up again when the candidate comes due.
        ARRIVING.add(new Candidate(level, villager.m_20148_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each server tick processes the queue once.
        if (event.phase != TickEvent.Phase.END) return;
        if (!ARRIVING.isEmpty()) {
            WAITING.addAll(ARRIVING);
            ARRIVING.clear();
        }
        if (WAITING.isEmpty()) return;

        // 每 tick 最多处理 12 个到期的，其余留到下一 tick。
        int budget = 12;
        // Candidates that are not yet due are skipped without using the budget of 12.
        Iterator<Candidate> it = WAITING.iterator();
        while (it.hasNext() && budget > 0) {
            Candidate c = it.next();
            if (c.level.m_46467_() < c.due) continue;
            budget--;

            // If the UUID no longer resolves to a villager, the candidate is dropped for good.
            if (!(c.level.m_8791_(c.villager) instanceof Villager villager)) {
                // 村民已经不在了，不补。
                it.remove();
                continue;
            }
            BlockPos at = villager.m_20183_();
            // Retries counts up before the comparison: failures 1 to 4 each push the candidate
            // back 100 ticks, and the fifth failure drops it.
            if (!c.level.m_8802_(at)) {
                if (++c.retries >= 5) { it.remove(); continue; }
                // 还没就绪：过一会儿再试，最多 5 次。
                c.due = c.level.m_46467_() + 100;
                continue;
            }
            // The candidate is removed before attempt runs, so each one is tried at most once.
            it.remove();
            attempt(c.level, at);
        }
    }

    private static void attempt(ServerLevel level, BlockPos at) {
        long region = region(at);
        Ledger ledger = Ledger.of(level);
        // Checked again because another villager from the same region may have marked it since
        // this one was queued.
        if (ledger.seen(region)) return;

        // 附近已有代表，就记下这片区域，不再放。
        if (!level.m_6443_(CollegeStudentEntity.class,
                new AABB(at).m_82400_(72), CollegeStudentEntity::isRepresentative).isEmpty()) {
            ledger.mark(region);
            return;
        }

        BlockPos spot = clearSpot(level, at);
        if (spot == null) return; // 找不到空位不记，下次还能再试。

        // The region is marked before the roll, so a missed roll still uses up the region.
        ledger.mark(region);

        StudentRole got = roll(level.f_46441_);
        if (got == null) return;
        StudentCampus.spawnRepresentative(level, got, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
    }

    /** 在村民身边由近到远找一个能站两格高、脚下是实底、没有村民挡着的空位。 */
    private static @Nullable BlockPos clearSpot(ServerLevel level, BlockPos at) {
        // Searches squares of radius 1 to 5. The distance check skips the villager's own cell and
        // its four direct neighbours, so the spot is never right against it.
        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) < 2) continue;
                    BlockPos p = at.m_7918_(dx, 0, dz);
                    if (!level.m_46805_(p)) continue;
                    if (!level.m_45976_(Villager.class, new AABB(p).m_82400_(0.35)).isEmpty()) continue;
                    // The feet cell and the head cell must both have empty collision shapes, and
                    // the block below must be sturdy on top.
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) continue;
                    if (!level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()) continue;
                    if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) continue;
                    return p;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The queued candidates hold ServerLevel references, so both lists are emptied when the
        // server stops.
        ARRIVING.clear();
        WAITING.clear();
    }

    /** 试过的区域，随存档保存。 */
    public static final class Ledger extends SavedData {

        /**
         * Holds the packed region keys produced by region.
         */
        private final LongOpenHashSet attempted = new LongOpenHashSet();

        public static Ledger of(ServerLevel level) {
            return level.m_8895_().m_164861_(
                    Ledger::load, Ledger::new, "inkwright_campus_representatives");
        }

        public boolean seen(long region) { return attempted.contains(region); }

        public void mark(long region) {
            // The data is marked dirty only when the region is new.
            if (attempted.add(region)) m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Saved as one long array; load adds each entry back, and a missing key yields an
            // empty ledger.
            tag.m_128388_("Attempted", attempted.toLongArray());
            return tag;
        }

        private static Ledger load(CompoundTag tag) {
            Ledger data = new Ledger();
            for (long region : tag.m_128467_("Attempted")) data.attempted.add(region);
            return data;
        }
    }
}
