/*
 * Keeps each player's learned spell ids as an ordered set, attached to every player entity as a
 * Forge capability and written to and read from NBT. The static helpers look up that capability on
 * a server player, change the set, and then send the whole id list to the client. The event
 * handlers attach the provider, teach a starting spell at login, copy the set when a player is
 * cloned, and send it again after a respawn or a dimension change. vocabularyOf resolves the ids
 * through the spell registry and drops any figure that OtherHands withholds.
 */
package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.book.OtherHands;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
 * Per-player record of which spells a Wright has learned, synced to the
 * client.
 */
public class KnownSpells {
    private static final String TAG_KNOWN = "Known";

    /**
     * Insertion order keeps ids(), save() and vocabulary() in learning order. Duplicates collapse,
     * so learn returns false for a spell that is already known.
     */
    private final Set<ResourceLocation> known = new LinkedHashSet<>();

    public boolean knows(Spell spell) {
        return spell != null && known.contains(spell.id());
    }

    public boolean learn(Spell spell) {
        // A null spell returns false and leaves the set unchanged, as in knows and unlearn.
        return spell != null && known.add(spell.id());
    }

    public boolean unlearn(Spell spell) {
        return spell != null && known.remove(spell.id());
    }

    public List<ResourceLocation> ids() {
        // Returns an unmodifiable snapshot, so callers cannot change the set through it.
        return List.copyOf(known);
    }

    /** Static teach + sync in one: learn the spell and push the new vocabulary. */
    public static boolean teach(ServerPlayer player, Spell spell) {
        KnownSpells known = player.getCapability(KNOWN).orElse(null);
        // Without the capability, nothing is learned and no sync is sent.
        if (known == null) return false;
        boolean fresh = known.learn(spell);
        // Sync runs even when the spell was already known, so every call resends the full list.
        sync(player);
        return fresh;
    }

    /** Static forget + sync: unlearn the spell and push the new vocabulary if it changed. */
    public static boolean forget(ServerPlayer player, Spell spell) {
        KnownSpells known = player.getCapability(KNOWN).orElse(null);
        // Short-circuit order means a sync is sent only when an id was actually removed.
        if (known == null || !known.unlearn(spell)) return false;
        sync(player);
        return true;
    }

    /** Push the current vocabulary to the player's client. */
    public static void sync(ServerPlayer player) {
        KnownSpells known = player.getCapability(KNOWN).orElse(null);
        if (known != null) {
            // Sends the complete id list, not just the change.
            InkwrightNetwork.syncKnownSpells(player, known.ids());
        }
    }

    public int count() {
        return known.size();
    }

    /** The vocabulary resolved against the registry, ready for recognition. */
    public Map<Spell, List<Stroke>> vocabulary() {
        Map<Spell, List<Stroke>> table = new LinkedHashMap<>();
        for (ResourceLocation id : known) {
            Spell spell = ModSpells.byId(id);
            // Ids the registry does not resolve are skipped here but stay in the set, so save()
            // still writes them.
            if (spell != null) table.put(spell, spell.sigil());
        }
        return table;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (ResourceLocation id : known) {
            list.add(StringTag.m_129297_(id.toString()));
        }
        tag.m_128365_(TAG_KNOWN, list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Clearing first makes load replace the contents instead of merging into them.
        known.clear();
        ListTag list = tag.m_128437_(TAG_KNOWN, 8);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            // A null parse result is skipped, so one bad entry drops only that id.
            if (id != null) known.add(id);
        }
    }

    public void copyFrom(KnownSpells other) {
        // Replaces rather than merges, so the target ends up with exactly the source's ids in the
        // source's order.
        known.clear();
        known.addAll(other.known);
    }

    // --- capability -----------------------------------------------------

    public static final Capability<KnownSpells> KNOWN =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(KnownSpells.class);
    }

    /**
     * The figures a player can actually draw: their known vocabulary, minus any
     * figure that OtherHands withholds from them.
     */
    public static Map<Spell, List<Stroke>> vocabularyOf(Player player) {
        Map<Spell, List<Stroke>> known = player.getCapability(KNOWN)
                .map(KnownSpells::vocabulary).orElseGet(Map::of);
        // The copy is mutable; removeIf would fail on the Map.of fallback.
        Map<Spell, List<Stroke>> holding = new LinkedHashMap<>(known);
        holding.keySet().removeIf(figure -> OtherHands.withheld(player, figure));
        return holding;
    }

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final KnownSpells known = new KnownSpells();
        /**
         * Every capability query is handed this same instance.
         */
        private final LazyOptional<KnownSpells> handle = LazyOptional.of(() -> known);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            // Any other capability gets an empty optional.
            return capability == KNOWN ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return known.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            known.load(tag);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {
        private static final ResourceLocation ID = new ResourceLocation("inkwright", "known_spells");

        private Events() {}

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            // The isPresent check stops a second provider from being attached to an entity that
            // already exposes KNOWN.
            if (event.getObject() instanceof Player
                    && !event.getObject().getCapability(KNOWN).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Runs on every login; because teach always syncs, this also delivers the stored
                // vocabulary to the client even when SLICE is already known.
                teach(player, ModSpells.SLICE);
            }
        }

        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            // After a death the original's capabilities are invalidated, so they are revived to be
            // read here and invalidated again afterwards.
            if (event.isWasDeath()) event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(KNOWN).ifPresent(source ->
                    event.getEntity().getCapability(KNOWN).ifPresent(target ->
                            target.copyFrom(source)));
            if (event.isWasDeath()) event.getOriginal().invalidateCaps();
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The client is sent the vocabulary again after a respawn.
                sync(player);
            }
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The same resync happens after a dimension change.
                sync(player);
            }
        }
    }
}
