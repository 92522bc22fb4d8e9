package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.crest.Crest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The quiet vaults' stock of <em>laid crests</em>, kept as {@link SavedData}: per vault, a short list (capped at
 * {@link #PER_VAULT}) of crests, each addressed to an heir.
 */
public final class LaidCrests extends SavedData {

    /**
     * FILE and the tag names are the keys stored data is read back under. Changing one leaves
     * earlier saves unread.
     */
    private static final String FILE = "inkwright_laid_crests";
    private static final String TAG_BEQUESTS = "Bequests";
    /** At most this many crests per vault. */
    public static final int PER_VAULT = 8;
    /** The hard ceiling across every vault. */
    public static final int MAX_LAID = 256;

    /** One laid crest, waiting at a vault for the heir it is addressed to. */
    public record Bequest(BlockPos vault, Crest crest, String heir, String giver) {
        public Bequest {
            vault = vault.m_7949_();
        }

        /** Whether this crest is addressed to {@code name}, ignoring case. */
        public boolean addressedTo(String name) {
            return heir.equalsIgnoreCase(name);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("X", vault.m_123341_());
            tag.m_128405_("Y", vault.m_123342_());
            tag.m_128405_("Z", vault.m_123343_());
            tag.m_128365_("Crest", crest.save());
            tag.m_128359_("Heir", heir);
            tag.m_128359_("Giver", giver);
            return tag;
        }

        static Bequest load(CompoundTag tag) {
            return new Bequest(new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")),
                    Crest.load(tag.m_128469_("Crest")), tag.m_128461_("Heir"), tag.m_128461_("Giver"));
        }
    }

    private final List<Bequest> laid = new ArrayList<>();

    public static LaidCrests of(ServerLevel level) {
        return level.m_8895_().m_164861_(LaidCrests::read, LaidCrests::new, FILE);
    }

    public boolean isEmpty() {
        return laid.isEmpty();
    }

    public int countIn(BlockPos vault) {
        int count = 0;
        for (Bequest one : laid) {
            if (one.vault().equals(vault)) {
                count++;
            }
        }
        return count;
    }

    public List<Bequest> in(BlockPos vault) {
        List<Bequest> here = new ArrayList<>();
        for (Bequest one : laid) {
            if (one.vault().equals(vault)) {
                here.add(one);
            }
        }
        return here;
    }

    /** Every vault anchor that holds at least one laid crest — to unbind the stock of any that lose the law. */
    public List<BlockPos> vaults() {
        // Deduplicated in first-laid order and returned as a new list, so a caller may forget
        // vaults while walking it, as the sweep does.
        Set<BlockPos> anchors = new LinkedHashSet<>();
        for (Bequest one : laid) {
            anchors.add(one.vault());
        }
        return new ArrayList<>(anchors);
    }

    public boolean hasRoom(BlockPos vault) {
        // Both caps must hold. A vault with 8 crests has no room even when the total is far under
        // 256, and at 256 no vault has room.
        return laid.size() < MAX_LAID && countIn(vault) < PER_VAULT;
    }

    public void lay(BlockPos vault, Crest crest, String heir, String giver) {
        // Neither cap is checked here; callers check hasRoom first.
        laid.add(new Bequest(vault, crest, heir, giver));
        m_77762_();
    }

    /** Remove and return the oldest crest at {@code vault} addressed to {@code heir}, or null if none waits. */
    @Nullable
    public Bequest take(BlockPos vault, String heir) {
        // lay appends, so the lowest matching index is the oldest. Returning right after the
        // removal keeps the index walk sound.
        for (int i = 0; i < laid.size(); i++) {
            Bequest one = laid.get(i);
            if (one.vault().equals(vault) && one.addressedTo(heir)) {
                laid.remove(i);
                m_77762_();
                return one;
            }
        }
        return null;
    }

    /** Drop every crest laid at {@code vault}; returns how many were dropped. */
    public int forget(BlockPos vault) {
        int before = laid.size();
        // Marked dirty only when something was removed. A vault with no crests returns 0.
        if (laid.removeIf(one -> one.vault().equals(vault))) {
            m_77762_();
        }
        return before - laid.size();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Written in list order, so oldest-first survives a save and reload.
        for (Bequest one : laid) {
            list.add(one.save());
        }
        tag.m_128365_(TAG_BEQUESTS, list);
        return tag;
    }

    private static LaidCrests read(CompoundTag tag) {
        LaidCrests loaded = new LaidCrests();
        // 10 is the compound tag type
        ListTag list = tag.m_128437_(TAG_BEQUESTS, 10);
        // Entries past MAX_LAID are dropped on load. PER_VAULT is not checked here.
        for (int i = 0; i < list.size() && loaded.laid.size() < MAX_LAID; i++) {
            loaded.laid.add(Bequest.load(list.m_128728_(i)));
        }
        return loaded;
    }
}
