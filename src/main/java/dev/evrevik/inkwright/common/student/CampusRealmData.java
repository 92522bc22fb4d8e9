/*
 * Persists the campus state in the level's data storage under inkwright_college_campus, reached
 * through of. Setters mark the data dirty when a value actually changes, except arch, which marks
 * it on every call. ready() needs both the stored flag and a content version of at least
 * CURRENT_CONTENT_VERSION, so a campus stamped with an older version reads as not ready. m_7176_
 * and load use the same keys.
 */
package dev.evrevik.inkwright.common.student;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * 校园的状态，落盘的：建好了没有、内容版本、牌楼的位置、有没有人、各张桌子的位置。
 */
public final class CampusRealmData extends SavedData {

    private static final String FILE = "inkwright_college_campus";

    /** 牌楼的基座；没建过就是 {@code null}。 */
    @Nullable
    private BlockPos arch;

    /** 各张桌子的位置，按编号记。 */
    private final Map<Integer, BlockPos> desks = new TreeMap<>();

    /** 校园里有没有人。 */
    private boolean peopled;

    /** 校园建好了没有。 */
    private boolean ready;

    /** 建成时用的内容版本。 */
    private int contentVersion;

    /** 眼下这份内容的版本；旧版本建成的校园不算建好。 */
    private static final int CURRENT_CONTENT_VERSION = 4;

    /**
     * A save with Ready true and ContentVersion 3 returns false here.
     */
    public boolean ready() { return ready && contentVersion >= CURRENT_CONTENT_VERSION; }

    /**
     * 标记建好与否；标记为建好时带上当前的内容版本。
     */
    public void ready(boolean value) {
        // Marking not-ready keeps the old version. Calling ready(true) on a version-3 campus that
        // is already ready still rewrites the version to 4 and marks the data dirty.
        int stamped = value ? CURRENT_CONTENT_VERSION : contentVersion;
        if (ready != value || contentVersion != stamped) {
            ready = value;
            contentVersion = stamped;
            m_77762_();
        }
    }

    public static CampusRealmData of(ServerLevel realm) {
        // Loads the saved file if one exists; otherwise it starts empty, with ready false and
        // version 0.
        return realm.m_8895_().m_164861_(
                CampusRealmData::load, CampusRealmData::new, FILE);
    }

    public @Nullable BlockPos arch() { return arch; }

    public void arch(@Nullable BlockPos corner) {
        // Stores an immutable position, so later changes to a mutable BlockPos passed in do not
        // reach the saved state.
        this.arch = corner == null ? null : corner.m_7949_();
        m_77762_();
    }

    public boolean peopled() { return peopled; }

    public void peopled(boolean value) {
        if (peopled != value) {
            peopled = value;
            m_77762_();
        }
    }

    public @Nullable BlockPos desk(int seat) { return desks.get(seat); }

    /**
     * A read-only view; changes must go through desk and forgetDesk so the data is marked dirty.
     */
    public Map<Integer, BlockPos> desks() { return Collections.unmodifiableMap(desks); }

    /** 记下一张桌。 */
    public void desk(int seat, BlockPos footprint) {
        desks.put(seat, footprint.m_7949_());
        m_77762_();
    }

    /** 忘掉一张桌。 */
    public void forgetDesk(int seat) {
        // Forgetting a seat that was never recorded leaves the data clean.
        if (desks.remove(seat) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Ready", ready);
        tag.m_128405_("ContentVersion", contentVersion);
        // Arch is written only when set, and load tests for the key before reading it.
        if (arch != null) tag.m_128356_("Arch", arch.m_121878_());
        tag.m_128379_("Peopled", peopled);
        CompoundTag benches = new CompoundTag();
        // Each seat number becomes a string key holding the position packed into a long.
        desks.forEach((seat, pos) -> benches.m_128356_(Integer.toString(seat), pos.m_121878_()));
        tag.m_128365_("Desks", benches);
        return tag;
    }

    private static CampusRealmData load(CompoundTag tag) {
        CampusRealmData data = new CampusRealmData();
        data.ready = tag.m_128471_("Ready");
        // An older save without ContentVersion reads as 0, so ready() is false for it.
        data.contentVersion = tag.m_128451_("ContentVersion");
        data.arch = tag.m_128441_("Arch") ? BlockPos.m_122022_(tag.m_128454_("Arch")) : null;
        data.peopled = tag.m_128471_("Peopled");
        CompoundTag benches = tag.m_128469_("Desks");
        // Keys that do not parse as integers are skipped, not treated as an error.
        for (String key : benches.m_128431_()) {
            try {
                data.desks.put(Integer.parseInt(key), BlockPos.m_122022_(benches.m_128454_(key)));
            } catch (NumberFormatException ignored) {}
        }
        return data;
    }
}
