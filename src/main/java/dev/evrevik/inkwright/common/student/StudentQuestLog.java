/*
 * Keeps a per-player stage, from UNHEARD to COMPLETE, for each StudentRole, plus an AcademyRecord.
 * It is attached as a Forge capability and saved with the player. Stages move only forward, one
 * step at a time, through begin, observe and complete, and each reports whether it took effect.
 * The Events handlers attach a Provider to each player entity that lacks one. They also copy the
 * log onto the new entity when a player is cloned, including after death.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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

/** Persistent per-player stage for each student quest, plus the academy record. */
public final class StudentQuestLog {

    /**
     * The stage values are ordered and stored as plain ints. load clamps saved values into
     * UNHEARD..COMPLETE.
     */
    public static final int UNHEARD = 0;
    public static final int ASSIGNED = 1;
    public static final int OBSERVED = 2;
    public static final int COMPLETE = 3;

    public static final Capability<StudentQuestLog> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {
            });

    /**
     * Indexed by StudentRole ordinal, so its length follows the enum. NBT stores stages by id
     * instead.
     */
    private final int[] stages = new int[StudentRole.values().length];
    private final AcademyRecord academy = new AcademyRecord();

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(StudentQuestLog.class);
    }

    @Nullable
    public static StudentQuestLog of(Player player) {
        // Returns null when the capability is not attached. Callers here treat null as having no
        // log and stop.
        return player.getCapability(CAPABILITY).orElse(null);
    }

    public int stage(StudentRole role) {
        return stages[role.ordinal()];
    }

    public AcademyRecord academy() {
        return academy;
    }

    public boolean begin(StudentRole role) {
        return advance(role, UNHEARD, ASSIGNED);
    }

    public boolean observe(StudentRole role) {
        return advance(role, ASSIGNED, OBSERVED);
    }

    public boolean complete(StudentRole role) {
        return advance(role, OBSERVED, COMPLETE);
    }

    /**
     * A call succeeds only from the exact expected stage. For example, observe on an UNHEARD role
     * returns false and changes nothing, and a second complete after success also returns false.
     * StudentQuests relies on this to fire completion effects once.
     */
    private boolean advance(StudentRole role, int expected, int next) {
        if (stages[role.ordinal()] != expected) {
            return false;
        }
        stages[role.ordinal()] = next;
        return true;
    }

    public int finishedCount() {
        int count = 0;
        for (int stage : stages) {
            if (stage == COMPLETE) {
                count++;
            }
        }
        return count;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (StudentRole role : StudentRole.values()) {
            // Writes one int per role under its id, for example "quiet" -> 2, plus the academy
            // compound under "Academy".
            tag.m_128405_(role.id(), stage(role));
        }
        tag.m_128365_("Academy", academy.save());
        return tag;
    }

    public void load(CompoundTag tag) {
        for (StudentRole role : StudentRole.values()) {
            // Missing keys read as 0 (UNHEARD) and out-of-range values are clamped. For example, 7
            // becomes COMPLETE and -1 becomes UNHEARD.
            stages[role.ordinal()] = Math.max(UNHEARD, Math.min(COMPLETE, tag.m_128451_(role.id())));
        }
        academy.load(tag.m_128469_("Academy"));
    }

    public void copyFrom(StudentQuestLog source) {
        // Copies values into this log's own array, so the two logs share no stage storage
        // afterwards.
        System.arraycopy(source.stages, 0, stages, 0, stages.length);
        academy.copyFrom(source.academy);
    }

    public static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final StudentQuestLog log = new StudentQuestLog();
        /**
         * A single handle is handed out for every request, so all callers see the same log
         * instance.
         */
        private final LazyOptional<StudentQuestLog> handle = LazyOptional.of(() -> log);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            return capability == CAPABILITY ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return log.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            log.load(tag);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {

        private static final ResourceLocation ID = new ResourceLocation("inkwright", "student_quests");

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<Entity> event) {
            // The presence check prevents a second Provider being added under the same id if one
            // is already attached.
            if (event.getObject() instanceof Player && !event.getObject().getCapability(CAPABILITY).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void clone(PlayerEvent.Clone event) {
            // After a death the original's capabilities are already invalidated. They are revived
            // just long enough to copy, then invalidated again. A non-death clone copies directly.
            if (event.isWasDeath()) {
                event.getOriginal().reviveCaps();
            }
            StudentQuestLog old = of(event.getOriginal());
            StudentQuestLog next = of(event.getEntity());
            if (old != null && next != null) {
                next.copyFrom(old);
            }
            if (event.isWasDeath()) {
                event.getOriginal().invalidateCaps();
            }
        }
    }
}
