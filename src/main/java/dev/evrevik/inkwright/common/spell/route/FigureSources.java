/*
 * Keeps one player's progress record as a Forge capability: a per-rite ledger of the day last
 * claimed, a set of one-shot flag strings, integer counters, game-time stamps and the set of guest
 * schools. Act rewards and graduations are not stored separately but encoded as flag keys built
 * from the lower-cased school name. The Events subscriber attaches a Provider to each player
 * entity, whose serializeNBT and deserializeNBT route through save and load. When a player is
 * cloned, the whole record is copied to the new player through the same save and load round trip.
 */
package dev.evrevik.inkwright.common.spell.route;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player capability holding daily claims, one-shot flags, counters, game-time stamps and
 * guest schools.
 */
public final class FigureSources {

    // Daily-rite ledger: rite id → in-game day last claimed.
    private final Map<String, Long> claims = new HashMap<>();
    // One-shot flags, by key.
    private final java.util.Set<String> flags = new LinkedHashSet<>();
    // Counters by key.
    private final Map<String, Integer> counts = new HashMap<>();
    // Game-time stamps by key.
    private final Map<String, Long> stamps = new HashMap<>();
    // Schools this player is enrolled at as a guest.
    private final java.util.EnumSet<dev.evrevik.inkwright.common.school.School> guestOf =
        java.util.EnumSet.noneOf(dev.evrevik.inkwright.common.school.School.class);

    /**
     * Null when the player carries no Provider, so callers must check the result before use.
     */
    public static @Nullable FigureSources of(Player player) {
        return player.getCapability(SOURCES).orElse(null);
    }

    /** The current in-game day — the clock every daily rite reads. */
    public static long dayOf(Player player) {
        // With a server available the day is read from that server's level, otherwise from the
        // player's own level; either way game time is divided by 24000 ticks per day, so a game
        // time of 50000 gives day 2.
        var server = player.m_20194_();
        var level = server == null ? player.m_9236_() : server.m_129783_();
        return level.m_46468_() / 24000L;
    }

    // --- Daily-rite ledger ----------------------------------------------------------------

    public long claimedOn(String rite) {
        // -1 marks a rite never claimed; it equals no day at or above zero, so claimedToday is
        // false for such a rite.
        return claims.getOrDefault(rite, -1L);
    }

    public boolean claimedToday(String rite, long day) {
        return claimedOn(rite) == day;
    }

    /** Stamps the rite's claim to this day; true if it was not already taken. */
    public boolean claim(String rite, long day) {
        // Only equality with the stored day is checked: after a claim on day 5, claim(rite, 6)
        // returns true and stores 6, and a second claim(rite, 6) returns false; a day lower than
        // the stored one also overwrites it.
        if (claimedToday(rite, day)) return false;
        claims.put(rite, day);
        return true;
    }

    // --- Flags and counters ---------------------------------------------------------------

    public boolean has(String key) {
        return flags.contains(key);
    }

    /** Sets the flag; true only on the call that set it. */
    public boolean mark(String key) {
        // Set.add reports false for a key already present; the linked set also keeps
        // first-insertion order, which save writes out unchanged.
        return flags.add(key);
    }

    public int count(String key) {
        return counts.getOrDefault(key, 0);
    }

    /** Adds and returns the new count. */
    public int add(String key, int delta) {
        // An absent key starts at the delta itself and no bounds are applied, so a count of 3
        // followed by add(key, -5) becomes -2.
        return counts.merge(key, delta, Integer::sum);
    }

    /** The game time stamped for a key, or -1 if none. */
    public long stamp(String key) {
        return stamps.getOrDefault(key, -1L);
    }

    public void setStamp(String key, long gameTime) {
        stamps.put(key, gameTime);
    }

    // --- Act rewards ------------------------------------------------------------------------

    public static String schoolKey(dev.evrevik.inkwright.common.school.School school) {
        // Uses the enum constant name lower-cased in the root locale, so keys do not vary with the
        // system language; act and graduation flag keys are both built from it.
        return school.name().toLowerCase(java.util.Locale.ROOT);
    }

    public boolean actRewarded(dev.evrevik.inkwright.common.school.School school, int act) {
        // Act rewards live in the flag set under "act:<school key>:<act>", so they persist and
        // copy along with every other flag.
        return has("act:" + schoolKey(school) + ":" + act);
    }

    /** Marks an act of a school's ledger spent; true on the call that spent it. */
    public boolean rewardAct(dev.evrevik.inkwright.common.school.School school, int act) {
        return mark("act:" + schoolKey(school) + ":" + act);
    }

    // --- Graduations and guest schools ------------------------------------------------------

    /** Has this player graduated from this school? */
    public boolean graduated(dev.evrevik.inkwright.common.school.School school) {
        return has("grad:" + schoolKey(school));
    }

    /** Marks the school's graduation and, on first graduation, the pick it carries. */
    public boolean takeGraduation(dev.evrevik.inkwright.common.school.School school,
                                  net.minecraft.resources.ResourceLocation pickLatch) {
        // Freshness is decided by the plain graduation key; the pick is recorded as a second flag,
        // "grad:<school key>:<pick id>", only on that first call, so later calls with another pick
        // add nothing.
        boolean fresh = mark("grad:" + schoolKey(school));
        if (fresh) {
            flags.add("grad:" + schoolKey(school) + ":" + pickLatch);
        }
        return fresh;
    }

    /** Every school this player is a guest of. */
    public java.util.Set<dev.evrevik.inkwright.common.school.School> guestSchools() {
        // Returns a copy so callers cannot change the enrolment; copying from an EnumSet also
        // works when the set is empty.
        return java.util.EnumSet.copyOf(guestOf);
    }

    /** Enrols as a guest of this school; true on the call that enrolled. */
    public boolean enrolGuest(dev.evrevik.inkwright.common.school.School school) {
        return guestOf.add(school);
    }

    public boolean guestOf(dev.evrevik.inkwright.common.school.School school) {
        return guestOf.contains(school);
    }

    // --- Persistence ------------------------------------------------------------------------

    public CompoundTag save() {
        // Writes five entries: Claims and Stamps as long-valued compounds, Counts as an int
        // compound, Flags as a string list in set order, and Guest as a string list of enum
        // constant names rather than school keys.
        var tag = new CompoundTag();
        var claimTag = new CompoundTag();
        claims.forEach(claimTag::m_128356_);
        tag.m_128365_("Claims", claimTag);
        var flagList = new ListTag();
        flags.forEach(f -> flagList.add(StringTag.m_129297_(f)));
        tag.m_128365_("Flags", flagList);
        var countTag = new CompoundTag();
        counts.forEach(countTag::m_128405_);
        tag.m_128365_("Counts", countTag);
        var stampTag = new CompoundTag();
        stamps.forEach(stampTag::m_128356_);
        tag.m_128365_("Stamps", stampTag);
        var geo = new ListTag();
        guestOf.forEach(g -> geo.add(StringTag.m_129297_(g.name())));
        tag.m_128365_("Guest", geo);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Every store is cleared first so that a load replaces the current state instead of
        // merging into it; copyFrom depends on this.
        claims.clear();
        flags.clear();
        counts.clear();
        stamps.clear();
        guestOf.clear();
        var claimTag = tag.m_128469_("Claims");
        claimTag.m_128431_().forEach(k -> claims.put(k, claimTag.m_128454_(k)));
        var flagList = tag.m_128437_("Flags", Tag.TAG_STRING);
        for (int i = 0; i < flagList.size(); i++) flags.add(flagList.m_128778_(i));
        var countTag = tag.m_128469_("Counts");
        countTag.m_128431_().forEach(k -> counts.put(k, countTag.m_128451_(k)));
        var stampTag = tag.m_128469_("Stamps");
        stampTag.m_128431_().forEach(k -> stamps.put(k, stampTag.m_128454_(k)));
        // Guest entries are matched with valueOf, so only the exact constant names that save
        // writes are accepted.
        var geo = tag.m_128437_("Guest", Tag.TAG_STRING);
        for (int i = 0; i < geo.size(); i++) {
            try {
                guestOf.add(dev.evrevik.inkwright.common.school.School.valueOf(geo.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
                // Not a school name this build knows; skipped.
            }
        }
    }

    public void copyFrom(FigureSources other) {
        // Round-tripping through save and load gives this instance its own copies of the other's
        // data and drops whatever it held before.
        load(other.save());
    }

    // --- Forge capability plumbing ----------------------------------------------------------

    public static final Capability<FigureSources> SOURCES = CapabilityManager.get(new CapabilityToken<>() {});

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(FigureSources.class);
    }

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final FigureSources sources = new FigureSources();
        /**
         * One LazyOptional is reused for every lookup, wrapping the single FigureSources this
         * provider owns.
         */
        private final LazyOptional<FigureSources> handle = LazyOptional.of(() -> sources);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // Only the SOURCES capability is served; a request for any other capability gets an
            // empty optional.
            return cap == SOURCES ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return sources.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            sources.load(tag);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {
        private Events() {
        }

        private static final ResourceLocation ID = new ResourceLocation("inkwright", "figure_sources");

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            // Attaches only to players, and skips a player that already exposes SOURCES so a
            // second provider is not added on top of an existing one.
            if (event.getObject() instanceof Player && !event.getObject().getCapability(SOURCES).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // After a death the original player's capabilities are invalidated, so they are
            // revived to be read and invalidated again once the data is copied; clones that are
            // not deaths copy directly.
            if (event.isWasDeath()) event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(SOURCES).ifPresent(from ->
                event.getEntity().getCapability(SOURCES).ifPresent(to -> to.copyFrom(from)));
            if (event.isWasDeath()) event.getOriginal().invalidateCaps();
        }
    }
}
