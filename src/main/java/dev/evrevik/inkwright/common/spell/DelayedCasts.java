package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Carries a cast forward in time.
 *
 * Each tick, {@link #serverTick} counts down every pending cast and fires
 * those that have waited long enough, by replaying them through
 * {@link Casting#land}. A pending cast is keyed to its dimension and its
 * caster; if the caster is no longer in that dimension when it lands, the
 * cast is lost and the caster is told so.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class DelayedCasts {

    /** How long a delayed cast waits before it fires: two seconds. */
    public static final int DELAY_TICKS = 40;

    /** Upper bound on simultaneous pending casts. */
    private static final int MAX_PENDING = 256;

    /**
     * Shared across the server and touched only from schedule and serverTick. Casts that fall due
     * on the same tick fire in the order they were scheduled.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private DelayedCasts() {
    }

    /** A pending cast: everything needed to replay it once the delay elapses. */
    private static final class Pending {
        private final ResourceKey<Level> dimension;
        private final UUID caster;
        private final Diagram diagram;
        private final Vec3 at;
        private final Spell spell;
        private int remaining;

        private Pending(ResourceKey<Level> dimension, UUID caster, Diagram diagram, Vec3 at, Spell spell) {
            this.dimension = dimension;
            this.caster = caster;
            this.diagram = diagram;
            this.at = at;
            this.spell = spell;
            // Counted down once per server tick in serverTick. The cast fires on the
            // DELAY_TICKS-th decrement, which is 40 ticks at the current value.
            this.remaining = DELAY_TICKS;
        }
    }

    /**
     * Postpone a land-targeted diagram for {@link #DELAY_TICKS}.
     */
    public static void schedule(ServerLevel level, Player caster, Diagram diagram, Vec3 at) {
        schedule(level, caster, diagram, at, null);
    }

    /**
     * The spell-carrying variant; the spell is restored through {@link SubArts}
     * when the cast finally lands.
     */
    public static void schedule(ServerLevel level, Player caster, Diagram diagram, Vec3 at, Spell spell) {
        // When the queue is full, the new cast is dropped and older ones are kept. Only a
        // ServerPlayer caster hears about it.
        if (PENDING.size() >= MAX_PENDING) {
            if (caster instanceof ServerPlayer told) {
                told.m_5661_(Component.m_264568_("message.inkwright.delay.overflow",
                        "Too much is already in the air. The working is lost."), false);
            }
            return;
        }
        // Stores the dimension key and UUID, not the level or player objects, so both are looked
        // up afresh when the cast fires.
        PENDING.add(new Pending(level.m_46472_(), caster.m_20148_(), diagram, at, spell));
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Both tick phases raise this event. Counting only at END keeps it to one decrement per
        // tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Due casts are removed before any of them fires. A landing that schedules another delayed
        // cast then appends to the list safely, and the new entry is not counted down this tick.
        Iterator<Pending> it = PENDING.iterator();
        List<Pending> due = new ArrayList<>();
        while (it.hasNext()) {
            Pending pending = it.next();
            if (--pending.remaining <= 0) {
                it.remove();
                due.add(pending);
            }
        }
        for (Pending pending : due) {
            fire(server, pending);
        }
    }

    /**
     * Replay a pending cast in its dimension. If the caster is not in that
     * dimension any more, the cast is lost; a caster still online elsewhere
     * is told so.
     */
    private static void fire(MinecraftServer server, Pending pending) {
        // If the dimension is not loaded, the cast is dropped silently.
        ServerLevel level = server.m_129880_(pending.dimension);
        if (level == null) {
            return;
        }
        Player caster = level.m_46003_(pending.caster);
        if (caster == null) {
            ServerPlayer elsewhere = server.m_6846_().m_11259_(pending.caster);
            if (elsewhere != null) {
                elsewhere.m_5661_(Component.m_264568_("message.inkwright.delay.lost",
                        "The working landed where you left it. Nothing came of it."), false);
            }
            return;
        }
        // A caster that is not a ServerPlayer lands without the carried spell.
        if (pending.spell != null && caster instanceof ServerPlayer wright) {
            // Restore the carried spell for the duration of the landing
            SubArts.begin(wright, pending.spell);
            // The finally block ends SubArts even if land throws, so the restored spell does not
            // stay active afterwards.
            try {
                Casting.land(pending.diagram, level, caster, pending.at);
            } finally {
                SubArts.end();
            }
        } else {
            Casting.land(pending.diagram, level, caster, pending.at);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Clears pending casts so they cannot fire on a later server in the same process.
        PENDING.clear();
    }
}
