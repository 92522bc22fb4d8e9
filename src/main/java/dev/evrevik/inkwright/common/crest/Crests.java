package dev.evrevik.inkwright.common.crest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A bearer's inked spine: every sigil they carry, and which one is in hand.
 */
public class Crests {
    private static final String TAG_LIST = "Crests";
    private static final String TAG_ACTIVE = "Active";
    private static final String TAG_SCARRED = "Scarred";

    private final List<Crest> crests = new ArrayList<>();
    /**
     * Can hold a value outside the list after load or copyFrom, so every reader wraps it with
     * floorMod. For example, 5 with three crests is index 2.
     */
    private int active;
    private int scarredCost;                                         // kept from bequeathed crests and direct scars

    // Runtime glow state — not persisted.
    private long litUntil = Long.MIN_VALUE;

    public List<Crest> all() {
        return Collections.unmodifiableList(crests);
    }

    public boolean isEmpty() {
        return crests.isEmpty();
    }

    public int count() {
        return crests.size();
    }

    public void add(Crest crest) {
        crests.add(crest);
        active = crests.size() - 1;                                  // the newest crest becomes active
    }

    public Crest active() {
        if (crests.isEmpty()) return null;
        return crests.get(Math.floorMod(active, crests.size()));
    }

    public int activeIndex() {
        return crests.isEmpty() ? -1 : Math.floorMod(active, crests.size());
    }

    public Crest cycle() {
        if (crests.isEmpty()) return null;
        // Wraps past the end: active 2 of three crests becomes 0.
        active = Math.floorMod(active + 1, crests.size());
        return crests.get(active);
    }

    /** Removes a crest from the bearer; its health cost stays on as a scar. */
    public Crest bequeath(int index) {
        if (index < 0 || index >= crests.size()) return null;
        Crest given = crests.remove(index);
        // The removed crest's cost stays on as a scar, so totalHealthCost does not drop.
        scarredCost += given.healthCost();
        // This is the size before the removal. With three crests and active 2, removing index 0
        // gives 1, the same crest. Removing index 2 also gives 1, which is the crest before it.
        int wasActive = Math.floorMod(active, Math.max(1, crests.size() + 1));
        if (wasActive > index) active = wasActive - 1;
        else active = Math.min(wasActive, Math.max(0, crests.size() - 1));
        return given;
    }

    /** Adds a health cost directly, without a crest; non-positive values are ignored. */
    public void scar(int healthPoints) {
        if (healthPoints > 0) scarredCost += healthPoints;
    }

    public boolean offCooldown(long gameTime, int cooldownTicks) {
        // Long.MIN_VALUE means never marked and is tested first, since gameTime - Long.MIN_VALUE
        // overflows to a negative number.
        return lastCastTick == Long.MIN_VALUE || gameTime - lastCastTick >= cooldownTicks;
    }

    public boolean offCycleCooldown(long gameTime, int cooldownTicks) {
        return lastCycleTick == Long.MIN_VALUE || gameTime - lastCycleTick >= cooldownTicks;
    }

    public void markCycle(long gameTime) {
        lastCycleTick = gameTime;
    }

    public void markCast(long gameTime) {
        lastCastTick = gameTime;
    }

    public void light(long untilTick) {
        // Keeps the later deadline, so a shorter light never cuts a running glow short.
        litUntil = Math.max(litUntil, untilTick);
    }

    /** Ticks left of the activation glow; 0 when the spine is dark. */
    public int litTicksRemaining(long gameTime) {
        if (litUntil == Long.MIN_VALUE) return 0;                      // never lit
        long remaining = litUntil - gameTime;
        return remaining <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /** The maximum-health price of every carried crest plus the scarred cost. */
    public int totalHealthCost() {
        int total = scarredCost;
        for (Crest crest : crests) total += crest.healthCost();
        return total;
    }

    // Not persisted.
    private long lastCastTick = Long.MIN_VALUE;
    private long lastCycleTick = Long.MIN_VALUE;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Crest crest : crests) list.add(crest.save());
        tag.m_128365_(TAG_LIST, list);
        // Saved as is, not wrapped; readers wrap it.
        tag.m_128405_(TAG_ACTIVE, active);
        tag.m_128405_(TAG_SCARRED, scarredCost);
        return tag;
    }

    public void load(CompoundTag tag) {
        crests.clear();
        // 10 is the compound tag type. A list stored with another element type reads as empty.
        ListTag list = tag.m_128437_(TAG_LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            crests.add(Crest.load(list.m_128728_(i)));
        }
        // Missing keys read as 0.
        active = tag.m_128451_(TAG_ACTIVE);
        scarredCost = tag.m_128451_(TAG_SCARRED);
    }

    public void copyFrom(Crests other) {
        crests.clear();
        // The list is fresh, but the Crest objects are shared with other. Glow and cooldowns are
        // not copied.
        crests.addAll(other.crests);
        active = other.active;
        scarredCost = other.scarredCost;
    }
}
