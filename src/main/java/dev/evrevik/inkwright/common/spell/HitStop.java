package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.client.HitStops;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Hit-stop: a heavy blow briefly holds the scene for the clients near it.
 *
 * <p>Stops are queued during the server tick, keeping the longest per body, and
 * are sent to every client within {@link #REACH} blocks when the tick ends.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class HitStop {

    /** Damage at or above these earns a stop, a longer one, and the longest. */
    public static final float HEAVY = 8.0F;
    public static final float HEAVIER = 12.0F;
    public static final float HEAVIEST = 18.0F;

    /** Ticks of stop for a heavy blow, and for a hard one. */
    public static final int FORGED = 3;
    public static final int FORGED_HARD = 4;

    /** Ticks a release holds for its caster. */
    public static final int RELEASE = 4;

    /** Bounds on a stop's length in ticks. */
    public static final int LEAST = 2;
    public static final int MOST = 4;

    public static final double REACH = 48.0;

    /** The least hold a struck body's stop carries. */
    public static final float HIT_HOLD = 2.5F;

    /** The hold a release's stop carries. */
    public static final float RELEASE_HOLD = 24.0F;

    private static SimpleChannel channel;

    /** One hit-stop as sent to clients. */
    public record Stop(int[] bodies, double x, double y, double z, int ticks, float hold, boolean fresh) {

        /**
         * Fields are read in the order encode writes them. ticks travels as one byte, which holds
         * the 2–4 every queued stop has.
         */
        Stop(FriendlyByteBuf buf) {
            this(buf.m_130100_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readByte(), buf.readFloat(), buf.readBoolean());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130089_(bodies);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeByte(ticks);
            buf.writeFloat(hold);
            buf.writeBoolean(fresh);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The work runs on the main thread, and DistExecutor keeps the client-only class from
            // being touched on a dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HitStops.arrive(this)));
            c.setPacketHandled(true);
        }
    }

    /** One pending stop; a later, heavier blow simply overwrites an earlier one. */
    private record Pending(ServerLevel level, Stop stop) {}

    /**
     * Insertion order sets the order stops are sent. Overwriting a key keeps its first place, and
     * release keys are negative.
     */
    private static final Map<Integer, Pending> PENDING = new LinkedHashMap<>();
    private static int releases;

    /** How many stops this server has sent, and the length of the last one. */
    public static volatile int sent;
    public static volatile int lastTicks;

    private HitStop() {}

    /** Sets up the channel that carries stops to clients. */
    @Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Wire {
        private Wire() {}

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) {
            // Both sides must report protocol "1". Until setup runs the channel is null, and tick
            // counts stops without sending them.
            HitStop.channel = NetworkRegistry.ChannelBuilder
                    .named(new ResourceLocation("inkwright", "hit_stop"))
                    .networkProtocolVersion(() -> "1")
                    .clientAcceptedVersions("1"::equals)
                    .serverAcceptedVersions("1"::equals)
                    .simpleChannel();
            // Id 0 is the only message here, and it goes only from server to client.
            HitStop.channel.messageBuilder(Stop.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(Stop::encode).decoder(Stop::new)
                    .consumerMainThread(Stop::handle).add();
        }
    }

    /** Ticks for a blow of {@code amount} — zero when it is not heavy enough to notice. */
    public static int ticksFor(float amount, boolean kills) {
        // This form also rejects NaN. 8 gives 2 ticks, 12 gives 3 and 18 gives 4; a killing 12
        // gives 4, and a killing 18 stays at MOST.
        if (!(amount >= HEAVY)) return 0;
        int ticks = amount >= HEAVIEST ? FORGED_HARD
                : amount >= HEAVIER ? FORGED : LEAST;
        // A killing blow holds one tick longer.
        return Math.min(MOST, ticks + (kills ? 1 : 0));
    }

    /**
     * Whether the damage comes from the environment rather than a strike; such
     * damage earns no hit-stop.
     */
    public static boolean fromTheWorld(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268419_)
                || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268576_)
                || source.m_276093_(DamageTypes.f_268752_);
    }

    /**
     * Lowest priority means the amount is read after the other listeners have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        LivingEntity body = event.getEntity();
        if (!(body.m_9236_() instanceof ServerLevel level) || fromTheWorld(event.getSource())) return;

        float amount = event.getAmount();
        // A blow counts as killing when it is at least the sum of the two values read from the
        // body.
        int ticks = ticksFor(amount, amount >= body.m_21223_() + body.m_6103_());
        if (ticks > 0) struck(level, body, ticks);
    }

    /** A heavy blow dealt outside the hurt event; {@code hard} makes it the longer stop. */
    public static void heavyBlow(LivingEntity body, boolean hard) {
        // This skips both the damage thresholds and the environment check.
        if (body.m_9236_() instanceof ServerLevel level) struck(level, body, hard ? FORGED_HARD : FORGED);
    }

    /** Queue a stop for a struck body, keeping the longer one if it already has one. */
    public static void struck(ServerLevel level, LivingEntity body, int ticks) {
        // Ticks are held to 2..4, so even 0 queues 2. An equal repeat keeps the first stop and its
        // position.
        ticks = Math.max(LEAST, Math.min(MOST, ticks));
        Pending had = PENDING.get(body.m_19879_());
        if (had != null && had.stop().ticks() >= ticks) return;

        Vec3 at = body.m_20191_().m_82399_();
        // The hold is half of m_20205_() plus 1.5, never below 2.5. 0.6 gives 1.8, raised to 2.5,
        // and 4.0 gives 3.5.
        PENDING.put(body.m_19879_(), new Pending(level, new Stop(new int[]{body.m_19879_()},
                at.f_82479_, at.f_82480_, at.f_82481_, ticks,
                Math.max(HIT_HOLD, body.m_20205_() * 0.5F + 1.5F), false)));
    }

    /**
     * Queue a release's stop for the caster who let go. Each release gets its own
     * negative key, so releases never displace a body's stop or each other.
     */
    public static void released(ServerLevel level, Player caster) {
        if (caster == null) return;
        Vec3 at = caster.m_20191_().m_82399_();
        // Keys run from -1 to -65536. The counter resets each tick, so past 65536 releases in one
        // tick a later release overwrites an earlier one.
        PENDING.put(-1 - (releases++ & 0xFFFF), new Pending(level, new Stop(
                new int[]{caster.m_19879_()}, at.f_82479_, at.f_82480_, at.f_82481_, RELEASE, RELEASE_HOLD, true)));
    }

    /** The stop queued for this body this tick, or {@code null}. */
    public static Stop pendingFor(Entity body) {
        // Only stops queued by struck are found here, since releases sit under their own keys.
        Pending p = PENDING.get(body.m_19879_());
        return p == null ? null : p.stop();
    }

    /** Drops every queued stop. */
    public static void forget() {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Stops go out only at the end of the tick, once everything in it has been queued.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;

        // Copying, then clearing, sends anything queued during the loop in the next batch. Release
        // keys start again from -1.
        List<Pending> now = new ArrayList<>(PENDING.values());
        PENDING.clear();
        releases = 0;
        for (Pending p : now) {
            Stop stop = p.stop();
            // Every client near the stop's position receives it.
            if (channel != null) {
                // Only clients within REACH of the stop's point, in its own dimension, receive it.
                channel.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        stop.x(), stop.y(), stop.z(), REACH, p.level().m_46472_())), stop);
            }
            // This counts the stop even when no channel exists.
            sent++;
            lastTicks = stop.ticks();
        }
    }
}
