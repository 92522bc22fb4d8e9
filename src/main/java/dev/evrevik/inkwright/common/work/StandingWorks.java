package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of every {@link StandingWork} consecrated in a level — a per-level {@link SavedData} that survives
 * restart and reload, so the laws keep reigning across sessions.
 *
 * <p>Holds the capped set of works, answers "does this place lie within a law <em>of this kind</em>?",
 * consecrates and collapses works, keeps each sign alive, and re-checks every work's integrity on the upkeep tick — a
 * work whose diagram no longer holds collapses and says so.</p>
 */
public final class StandingWorks extends SavedData {

    private static final String FILE = "inkwright_works";
    private static final String TAG_WORKS = "Works";

    /** Maximum number of works that may stand at once in a level. A consecration past this fails. */
    public static final int MAX_WORKS = 32;

    /**
     * Insertion-ordered and held to MAX_WORKS. Consecrate refuses a second work at an anchor that
     * already has one.
     */
    private final List<StandingWork> works = new ArrayList<>();

    /** The upkeep cadence, in server ticks, at which signs recast and integrity is re-checked. */
    static final int SIGN_INTERVAL_TICKS = 100;

    /**
     * Each sign outlives the upkeep interval by 30 ticks (130 against 100), so a recast sign
     * appears before the last one expires and the diagram never blinks out.
     */
    private static final int SIGN_LIFETIME_TICKS = SIGN_INTERVAL_TICKS + 30;
    private static final double SIGN_HEIGHT = 5.5;
    private static final float SIGN_SCALE = 7.0f;
    private static final double SIGN_AUDIENCE = 160.0;

    public static StandingWorks of(ServerLevel level) {
        return level.m_8895_().m_164861_(StandingWorks::read, StandingWorks::new, FILE);
    }

    /**
     * Whether any work of {@code law} in this level reigns at {@code (x, y, z)}. Only server levels keep works, so the
     * answer is {@code false} elsewhere.
     */
    public static boolean holds(Level level, Law law, double x, double y, double z) {
        // Client levels keep no works and always answer false.
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        StandingWorks all = of(server);
        if (all.works.isEmpty()) {
            return false;
        }
        for (StandingWork work : all.works) {
            // Volumes may overlap, and the first match in list order answers.
            if (work.law() == law && work.volume().m_82393_(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    public boolean near(BlockPos pos, int radius) {
        for (StandingWork work : works) {
            if (work.anchor().m_123314_(pos, radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no work stands here. Consecrate relies on this to keep anchors unique.
     */
    public StandingWork at(BlockPos anchor) {
        for (StandingWork work : works) {
            if (work.anchor().equals(anchor)) {
                return work;
            }
        }
        return null;
    }

    /**
     * The work of {@code law} in whose volume {@code (x, y, z)} stands, or {@code null} where no such work reigns —
     * the work that answers <em>who</em> holds a place, where {@link #holds(Level, Law, double, double, double)}
     * only says {@code that} it is held.
     */
    @Nullable
    public StandingWork holding(Law law, double x, double y, double z) {
        for (StandingWork work : works) {
            if (work.law() == law && work.volume().m_82393_(x, y, z)) {
                return work;
            }
        }
        return null;
    }

    /** Every standing work of {@code law} in this level. */
    public List<StandingWork> keeping(Law law) {
        List<StandingWork> found = new ArrayList<>();
        for (StandingWork work : works) {
            if (work.law() == law) {
                found.add(work);
            }
        }
        return found;
    }

    /** The nearest standing work to {@code from} within {@code maxDistance} blocks, or {@code null} if there is none. */
    @Nullable
    public StandingWork nearest(BlockPos from, double maxDistance) {
        StandingWork best = null;
        // Distances are compared squared against maxDistance squared, so no root is taken. The <=
        // lets the later of two equally near works win.
        double bestDistanceSq = maxDistance * maxDistance;
        for (StandingWork work : works) {
            double distanceSq = work.anchor().m_123331_(from);
            if (distanceSq <= bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = work;
            }
        }
        return best;
    }

    /** Whether the level has reached its cap on concurrent works and will hold no more. */
    public boolean isFull() {
        return works.size() >= MAX_WORKS;
    }

    /**
     * Consecrates a work: checks the cap, the anchor and the diagram ({@link WorkPattern#holds}), records it under the
     * wright's name, announces it, and raises its sign.
     *
     * @return {@code false} if the level is full of works, a work already stands at the anchor, or the diagram does
     * not hold
     */
    public boolean consecrate(ServerLevel level, ServerPlayer wright, BlockPos anchor, Law law) {
        // Any failed check returns before the list is touched, so a refused consecration changes
        // nothing.
        if (isFull() || at(anchor) != null || !WorkPattern.holds(level, anchor, law.grade())) {
            return false;
        }
        StandingWork work = new StandingWork(anchor, law, wright.m_36316_().getName());
        works.add(work);
        // Marks the registry changed so the new work is saved.
        m_77762_();
        announce(level, work, Component.m_237110_("message.inkwright.work.consecrated",
                Component.m_237115_(law.translationKey()), work.wright()));
        level.m_5594_(null, anchor, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.4f, 0.6f);
        sign(level, work);
        return true;
    }

    /** Collapses a work — frees its slot and says so, scattering motes and smoke over its frame where it is loaded. */
    public void collapse(ServerLevel level, StandingWork work) {
        // A work already gone is a no-op, so a break and an upkeep reaching the same work announce
        // its collapse only once.
        if (!works.remove(work)) {
            return;
        }
        m_77762_();
        announce(level, work, Component.m_237110_("message.inkwright.work.collapsed",
                Component.m_237115_(work.law().translationKey())));
        BlockPos anchor = work.anchor();
        // The effects only play where the diagram's chunks are loaded.
        if (!WorkPattern.loaded(level, anchor, work.law().grade())) {
            return;
        }
        int colour = work.law().colour();
        for (BlockPos node : WorkPattern.frame(anchor, work.law().grade())) {
            level.m_8767_(new MoteOptions(colour, 1.0f),
                    node.m_123341_() + 0.5, node.m_123342_() + 1.1, node.m_123343_() + 0.5, 1, 0.1, 0.05, 0.1, 0.02);
            level.m_8767_(new MoteOptions(0xFF5A5652, 0.8f, 0, 50, 8),
                    node.m_123341_() + 0.5, node.m_123342_() + 1.2, node.m_123343_() + 0.5, 1, 0.1, 0.05, 0.1, 0.01);
        }
        Sfx.smoke(level, new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.2, anchor.m_123343_() + 0.5), 1.2,
                0xFF5A5652, 40);
        level.m_5594_(null, anchor, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.6f, 0.5f);
    }

    /**
     * The upkeep tick — collapses any work whose diagram no longer holds, and recasts the sign of those that still do.
     * A work whose diagram is not loaded is left untouched.
     */
    public void upkeep(ServerLevel level) {
        if (works.isEmpty()) {
            return;
        }
        // Iterates a copy because collapse removes from the list mid-loop.
        for (StandingWork work : List.copyOf(works)) {
            // Unloaded works are never checked, so they cannot collapse while their chunks are
            // absent.
            if (!WorkPattern.loaded(level, work.anchor(), work.law().grade())) {
                continue;
            }
            if (!WorkPattern.holds(level, work.anchor(), work.law().grade())) {
                collapse(level, work);
                continue;
            }
            sign(level, work);
        }
    }

    /** A block was taken out — every work whose structure it was part of collapses. */
    public void onBlockRemoved(ServerLevel level, BlockPos broken) {
        if (works.isEmpty()) {
            return;
        }
        // A copy again, since collapse removes from the live list.
        for (StandingWork work : List.copyOf(works)) {
            // The cheap box test rules out far blocks before the exact isPart check.
            if (!WorkPattern.structureBox(work.anchor(), work.law().grade()).m_82393_(
                    broken.m_123341_() + 0.5, broken.m_123342_() + 0.5, broken.m_123343_() + 0.5)) {
                continue;
            }
            if (!WorkPattern.isPart(work.anchor(), broken, work.law().grade())) {
                continue;
            }
            collapse(level, work);
        }
    }

    /** Raises (or recasts) a work's diagram above it, but only while a player is within {@link #SIGN_AUDIENCE}. */
    private static void sign(ServerLevel level, StandingWork work) {
        BlockPos anchor = work.anchor();
        double x = anchor.m_123341_() + 0.5;
        double y = anchor.m_123342_() + SIGN_HEIGHT;
        double z = anchor.m_123343_() + 0.5;
        // With no player within SIGN_AUDIENCE, no sign is spawned. The next upkeep that finds one
        // raises it.
        if (level.m_45924_(x, y, z, SIGN_AUDIENCE, false) == null) {
            return;
        }
        MagicCircleEntity sign = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        sign.m_7678_(x, y, z, 0f, 0f);
        sign.setDiagram(work.law().sign());
        sign.setColorARGB(work.law().colour());
        sign.setScale(SIGN_SCALE);
        sign.setLifetime(SIGN_LIFETIME_TICKS);
        level.m_7967_(sign);
    }

    private static void announce(ServerLevel level, StandingWork work, Component message) {
        for (ServerPlayer player : level.m_6907_()) {
            // Squared distance against a 160-block radius, a literal that matches SIGN_AUDIENCE
            // but is kept separately.
            if (player.m_20275_(work.anchor().m_123341_() + 0.5, work.anchor().m_123342_() + 0.5,
                    work.anchor().m_123343_() + 0.5) <= 160.0 * 160.0) {
                player.m_5661_(message, false);
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (StandingWork work : works) {
            list.add(work.save());
        }
        tag.m_128365_(TAG_WORKS, list);
        return tag;
    }

    private static StandingWorks read(CompoundTag tag) {
        StandingWorks data = new StandingWorks();
        // 10 is the compound tag type
        ListTag list = tag.m_128437_(TAG_WORKS, 10);
        // Loading stops at MAX_WORKS, so entries past the cap are dropped. Entries with an unknown
        // law are skipped and do not count toward it.
        for (int i = 0; i < list.size() && data.works.size() < MAX_WORKS; i++) {
            StandingWork work = StandingWork.load(list.m_128728_(i));
            if (work != null) {
                data.works.add(work);
            }
        }
        return data;
    }
}
