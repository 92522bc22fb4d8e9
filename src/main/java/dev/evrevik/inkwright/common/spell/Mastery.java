package dev.evrevik.inkwright.common.spell;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
 * What the practice of a spell leaves behind.
 *
 * Every completed cast banks a little understanding: the square of the
 * accuracy, so only near-perfect drawings teach much. Mastery is that
 * practice normalized against SATURATION. As mastery grows, the spell's
 * circle shrinks and recognition gets a small relief; at three quarters
 * the spell becomes chantless.
 */
public class Mastery {
    private static final String TAG_ENTRIES = "Practice";
    private static final String TAG_ID = "Spell";
    private static final String TAG_CASTS = "Casts";
    private static final String TAG_CREDIT = "Credit";

    /**
     * The normalization constant: mastery is practice / (practice + SATURATION).
     */
    public static final float SATURATION = 90f;

    /**
     * The fraction of the circle removed at full mastery.
     */
    private static final float MAXIMUM_SHRINK = 0.85f;

    /** Mastery at which a spell's chant starts being forgiven. */
    public static final float CHANTLESS_MASTERY = 0.75f;

    /**
     * Recognition relief at full mastery; mastery converts to relief linearly.
     */
    private static final float MAXIMUM_RELIEF = 0.08f;

    private static final class Entry {
        private int casts;
        private float practice;
    }

    private final Map<ResourceLocation, Entry> table = new LinkedHashMap<>();

    /** The tick of the last chantless cast. */
    private long lastChantless = Long.MIN_VALUE;

    public float masteryOf(ResourceLocation id) {
        Entry entry = table.get(id);
        // Mastery is practice / (practice + 90): 90 practice gives 0.5, 270 gives 0.75. It never
        // reaches 1, so no spell gets the full shrink or relief.
        if (entry == null || entry.practice <= 0f) return 0f;
        return entry.practice / (entry.practice + SATURATION);
    }

    /**
     * The fraction of its full circle a spell keeps at the current mastery.
     */
    public float circleFactor(ResourceLocation id) {
        return circleFactorFor(masteryOf(id));
    }

    /** The circle factor implied by a mastery figure. */
    public static float circleFactorFor(float mastery) {
        // Mastery 0.75 keeps 1 - 0.85 * 0.75 = 0.3625 of the circle; the factor always stays above
        // 0.15.
        return 1f - MAXIMUM_SHRINK * mastery;
    }

    /**
     * The recognition relief implied by a mastery figure.
     */
    public static float reliefFor(float mastery) {
        // Mastery 0.5 buys 0.04 relief; relief always stays below 0.08.
        return MAXIMUM_RELIEF * mastery;
    }

    public int castsOf(ResourceLocation id) {
        Entry entry = table.get(id);
        return entry == null ? 0 : entry.casts;
    }

    public float depth() {
        float total = 0f;
        for (Entry entry : table.values()) total += entry.practice;
        return total;
    }

    /**
     * Bank one completed cast.
     *
     * @return true when this cast newly crossed the chantless line
     */
    public boolean record(ResourceLocation id, float accuracy) {
        return record(id, accuracy, 1f);
    }

    /**
     * Bank one completed cast at a chosen rate; the credit is the squared,
     * clamped accuracy times the weight.
     */
    public boolean record(ResourceLocation id, float accuracy, float weight) {
        if (id == null) return false;
        // Accuracy is clamped to [0, 1] and squared, so a 0.9 drawing banks 0.81 and a 0.5 drawing
        // banks 0.25. Reaching 0.75 mastery takes 270 credit, about 270 perfect casts.
        float clean = Math.max(0f, Math.min(1f, accuracy));
        Entry entry = table.computeIfAbsent(id, key -> new Entry());
        // Read before banking, so only the cast that crosses the line returns true; later casts
        // return false.
        boolean wasChantless = masteryOf(id) >= CHANTLESS_MASTERY;
        // The cast is counted even when the clamped weight is zero and no practice is added.
        entry.casts++;
        entry.practice += clean * clean * Math.max(0f, weight);
        return !wasChantless && masteryOf(id) >= CHANTLESS_MASTERY;
    }

    /** The spell with the most banked practice, or null if none. */
    @Nullable
    public ResourceLocation best() {
        ResourceLocation best = null;
        float bestPractice = 0f;
        for (Map.Entry<ResourceLocation, Entry> held : table.entrySet()) {
            // Strict comparison: on a tie the spell met first in insertion order wins, and spells
            // with zero practice are never returned.
            if (held.getValue().practice > bestPractice) {
                bestPractice = held.getValue().practice;
                best = held.getKey();
            }
        }
        return best;
    }

    /** Spells ordered by practice, most practised first, mapped to their cast counts. */
    public Map<ResourceLocation, Integer> ranked() {
        return table.entrySet().stream()
                .sorted((a, b) -> Float.compare(b.getValue().practice, a.getValue().practice))
                .collect(LinkedHashMap::new, (map, held) -> map.put(held.getKey(), held.getValue().casts),
                        HashMap::putAll);
    }

    /**
     * Whether a chantless cast may happen: at most once within the cooldown
     * window. Stamps the moment on success.
     */
    public boolean offCooldown(long gameTime, int cooldown) {
        // MIN_VALUE marks "never cast" and short-circuits the subtraction, which would otherwise
        // overflow. The first call always passes. With a cooldown of 100 after a cast at tick
        // 1000, the next is allowed at tick 1100. The stamp is never saved or copied, so it resets
        // on reload and clone.
        if (lastChantless != Long.MIN_VALUE && gameTime - lastChantless < cooldown) {
            return false;
        }
        // Stamped only on success, so a refused attempt does not extend the window.
        lastChantless = gameTime;
        return true;
    }

    // --- persistence ----------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<ResourceLocation, Entry> entry : table.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_(TAG_ID, entry.getKey().toString());
            row.m_128405_(TAG_CASTS, entry.getValue().casts);
            row.m_128350_(TAG_CREDIT, entry.getValue().practice);
            list.add(row);
        }
        tag.m_128365_(TAG_ENTRIES, list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Cleared first so that loading replaces the table rather than merging into it.
        table.clear();
        ListTag list = tag.m_128437_(TAG_ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_(TAG_ID));
            // Rows whose id comes back null are dropped along with their counts.
            if (id == null) continue;
            Entry entry = new Entry();
            entry.casts = row.m_128451_(TAG_CASTS);
            entry.practice = row.m_128457_(TAG_CREDIT);
            table.put(id, entry);
        }
    }

    public void copyFrom(Mastery other) {
        table.clear();
        for (Map.Entry<ResourceLocation, Entry> entry : other.table.entrySet()) {
            // Fresh entries, so later casts on one player never change the other's numbers.
            Entry copy = new Entry();
            copy.casts = entry.getValue().casts;
            copy.practice = entry.getValue().practice;
            table.put(entry.getKey(), copy);
        }
    }

    // --- capability -----------------------------------------------------

    public static final Capability<Mastery> MASTERY =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Mastery.class);
    }

    /**
     * The circle factor a player has for a spell: the full circle, shrunk by
     * the player's mastery.
     */
    public static float circleFactorOf(Player player, @Nullable Spell spell) {
        // No spell or no capability means an unshrunk circle (1) and, below, no relief (0).
        if (spell == null) return 1f;
        Mastery mastery = player.getCapability(MASTERY).orElse(null);
        if (mastery == null) return 1f;
        return circleFactorFor(mastery.masteryOf(spell.id()));
    }

    /**
     * The recognition relief a player's mastery of a spell buys.
     */
    public static float recognitionRelief(Player player, @Nullable Spell spell) {
        if (spell == null) return 0f;
        Mastery mastery = player.getCapability(MASTERY).orElse(null);
        if (mastery == null) return 0f;
        return reliefFor(mastery.masteryOf(spell.id()));
    }

    /** Total practice a player has banked across all spells. */
    public static float depthOf(Player player) {
        Mastery mastery = player.getCapability(MASTERY).orElse(null);
        return mastery == null ? 0f : mastery.depth();
    }

    /** The player's mastery of a spell. */
    public static float masteryOf(Player player, @Nullable Spell spell) {
        if (spell == null) return 0f;
        Mastery mastery = player.getCapability(MASTERY).orElse(null);
        return mastery == null ? 0f : mastery.masteryOf(spell.id());
    }

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Mastery mastery = new Mastery();
        private final LazyOptional<Mastery> handle = LazyOptional.of(() -> mastery);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            return capability == MASTERY ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return mastery.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            mastery.load(tag);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Hooks {
        private static final ResourceLocation ID = new ResourceLocation("inkwright", "mastery");

        private Hooks() {}

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player
                    && !event.getObject().getCapability(MASTERY).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // Same revive, copy, invalidate sequence as for known spells; the copy also runs for
            // clones that are not deaths.
            if (event.isWasDeath()) event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(MASTERY).ifPresent(source ->
                    event.getEntity().getCapability(MASTERY).ifPresent(target ->
                            target.copyFrom(source)));
            if (event.isWasDeath()) event.getOriginal().invalidateCaps();
        }
    }
}
