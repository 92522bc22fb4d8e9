package dev.evrevik.inkwright.common.student;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Where the college students were last seen, kept as saved data on the overworld.
 *
 * <p>It also remembers, in each player's persistent data, where they placed a {@link CollegeCaseBlock}
 * for each role.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class QuestPlaces extends SavedData {

    /** What sort of student a record is for. */
    public enum Kind {
        /** A representative. */
        ENVOY,
        /** A professor. */
        PROFESSOR,
        /** Any other student. */
        CLASSMATE
    }

    /**
     * Compared by value over all five fields, which see() relies on to skip unchanged sightings.
     */
    public record Person(UUID id, Kind kind, StudentRole role, ResourceLocation dimension, BlockPos pos) {}

    private static final String FILE = "inkwright_quest_places";

    private final Map<UUID, Person> people = new HashMap<>();

    /**
     * Always the overworld's store, whatever level the caller is in, so students in every
     * dimension share the one file.
     */
    public static QuestPlaces of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(QuestPlaces::load, QuestPlaces::new, FILE);
    }

    /** Everyone on file. In no useful order. */
    public Iterable<Person> people() {
        return people.values();
    }

    /** Remember where {@code npc} is standing, and what {@link Kind} of student it is. */
    public void see(CollegeStudentEntity npc) {
        // A student flagged as both representative and professor is filed as ENVOY.
        Kind kind = npc.isRepresentative() ? Kind.ENVOY : npc.isProfessor() ? Kind.PROFESSOR : Kind.CLASSMATE;
        Person now = new Person(npc.m_20148_(), kind, npc.role(), npc.m_9236_().m_46472_().m_135782_(),
                npc.m_20183_().m_7949_());
        // put returns the earlier record, and records compare by value, so only a new, moved or
        // changed student marks the data for saving. A first sighting compares against null and
        // always marks it.
        if (!now.equals(people.put(now.id(), now))) {
            m_77762_();
        }
    }

    /** Forget the student with {@code id}. */
    public void forget(UUID id) {
        // Forgetting an id that is not on file leaves the data unmarked.
        if (people.remove(id) != null) {
            m_77762_();
        }
    }

    /**
     * The nearest {@code kind} person of {@code role} in {@code dimension} to {@code near}, or
     * null if none is on file.
     *
     * @param allowed if given, only people whose role it accepts are considered
     */
    @Nullable
    public Person nearest(Kind kind, @Nullable StudentRole role, ResourceLocation dimension, BlockPos near,
            @Nullable Predicate<StudentRole> allowed) {
        // Ties keep whoever came first in HashMap order, so which of two equally near people wins
        // is arbitrary.
        Person best = null;
        double bestD = Double.MAX_VALUE;
        for (Person p : people.values()) {
            if (!p.kind().equals(kind) || !p.dimension().equals(dimension)) {
                continue;
            }
            // A null role matches every role; allowed is applied after it, so both must pass.
            if (role != null && p.role() != role) {
                continue;
            }
            if (allowed != null && !allowed.test(p.role())) {
                continue;
            }
            double d = p.pos().m_123331_(near);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /* ---------------------------------------------------------------------------------------------
     * Persistence.
     * ------------------------------------------------------------------------------------------- */

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Kind is stored by constant name and role by its id, so renaming either makes load skip
        // those records.
        ListTag list = new ListTag();
        for (Person p : people.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", p.id());
            e.m_128359_("Kind", p.kind().name());
            e.m_128359_("Role", p.role().id());
            e.m_128359_("Dim", p.dimension().toString());
            e.m_128356_("Pos", p.pos().m_121878_());
            list.add(e);
        }
        tag.m_128365_("People", list);
        return tag;
    }

    private static QuestPlaces load(CompoundTag tag) {
        QuestPlaces places = new QuestPlaces();
        // 10 is the compound tag type
        for (Tag t : tag.m_128437_("People", 10)) {
            CompoundTag e = (CompoundTag) t;
            StudentRole role = StudentRole.byId(e.m_128461_("Role"));
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            Kind kind;
            try {
                kind = Kind.valueOf(e.m_128461_("Kind"));
            } catch (IllegalArgumentException bad) {
                continue;
            }
            if (role != null && dim != null && e.m_128403_("Id")) {
                places.people.put(e.m_128342_("Id"),
                        new Person(e.m_128342_("Id"), kind, role, dim, BlockPos.m_122022_(e.m_128454_("Pos"))));
            }
        }
        return places;
    }

    /* ---------------------------------------------------------------------------------------------
     * Remembering, as things happen.
     * ------------------------------------------------------------------------------------------- */

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; only the server keeps this file.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof CollegeStudentEntity npc) {
            of(level.m_7654_()).see(npc);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof CollegeStudentEntity npc)) {
            return;
        }
        // Any other removal reason leaves the record as it was.
        Entity.RemovalReason why = npc.m_146911_();
        if (why != null && why.m_146965_()) {
            // Removed for good: forget them.
            of(level.m_7654_()).forget(npc.m_20148_());
        } else if (why == null || why == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            // Unloaded with their chunk: note where they are now.
            of(level.m_7654_()).see(npc);
        }
    }

    /** Where a case was placed. */
    public record CaseAt(ResourceLocation dimension, BlockPos pos) {}

    /** The player's cases, as {@code StudentRole#id()} to a compound of dimension and position. */
    private static final String CASES = "InkwrightCases";

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        // Only players on the server are recorded. Blocks placed by other entities are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = event.getPlacedBlock();
        if (!(state.m_60734_() instanceof CollegeCaseBlock)) {
            return;
        }
        recordCase(player, CollegeCaseBlock.role(state), level.m_46472_().m_135782_(), event.getPos());
    }

    /**
     * Remember in {@code player}'s persistent data where their case for {@code role} was placed,
     * replacing any earlier one.
     */
    public static void recordCase(Player player, StudentRole role, ResourceLocation dimension, BlockPos pos) {
        // When the tag is absent this is a new empty compound not yet attached to the player,
        // which is why it is put back below.
        CompoundTag all = player.getPersistentData().m_128469_(CASES);
        CompoundTag one = new CompoundTag();
        one.m_128359_("Dim", dimension.toString());
        one.m_128356_("Pos", pos.m_121878_());
        all.m_128365_(role.id(), one);
        player.getPersistentData().m_128365_(CASES, all);
    }

    /**
     * Where {@code player}'s case for {@code role} was placed, or null if none is on file.
     *
     * <p>If the spot is loaded and no longer holds a case of that role, the record is dropped.
     */
    @Nullable
    public static CaseAt caseOf(ServerPlayer player, StudentRole role) {
        CompoundTag all = player.getPersistentData().m_128469_(CASES);
        // Without this check the empty default would yield a bogus record. 10 is the compound tag
        // type.
        if (!all.m_128425_(role.id(), 10)) {
            return null;
        }
        CompoundTag one = all.m_128469_(role.id());
        ResourceLocation dim = ResourceLocation.m_135820_(one.m_128461_("Dim"));
        if (dim == null) {
            return null;
        }
        BlockPos pos = BlockPos.m_122022_(one.m_128454_("Pos"));
        // An unknown or unloaded dimension gives null, and the record is kept.
        ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        // Only a loaded chunk is inspected, so this never forces a chunk to load.
        if (level != null && level.m_46749_(pos)) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof CollegeCaseBlock) || CollegeCaseBlock.role(state) != role) {
                // This is the stored compound, because the check above returned on absence, so the
                // removal persists.
                all.m_128473_(role.id());
                return null;
            }
        }
        // A level or chunk that cannot be checked keeps the record as it is.
        return new CaseAt(dim, pos);
    }

    /** Cases survive death. */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_(CASES)) {
            // A copy, so the old and new player objects never share one tag.
            event.getEntity().getPersistentData().m_128365_(CASES, old.m_128469_(CASES).m_6426_());
        }
    }
}
