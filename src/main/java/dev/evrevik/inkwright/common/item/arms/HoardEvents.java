package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The events that keep the hoard alive.
 *
 * <ul>
 *   <li>the <b>pool</b> is installed before the server starts;
 *   <li>a <b>player gets a hoard</b> — the capability has to exist before anything can read it;
 *   <li>the <b>Unwritten is earned</b> on the player tick once {@code eaDue} says so;
 *   <li>and the hoard is <b>carried across clones</b>: the original's capability is revived on death,
 *       copied onto the new player, and invalidated again.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class HoardEvents {

    private static final ResourceLocation ID = new ResourceLocation("inkwright", "hoard");

    private HoardEvents() {
    }

    @SubscribeEvent
    public static void attachCapability(AttachCapabilitiesEvent<Entity> event) {
        // The presence check keeps a second provider from being added under ID when the event
        // reaches an entity that already carries a hoard.
        if (event.getObject() instanceof Player
                && !event.getObject().getCapability(HoardCapability.HOARD).isPresent()) {
            event.addCapability(ID, new HoardCapability.Provider());
        }
    }

    /**
     * Installs {@code Hoard}'s rule for which names a player may be dealt.
     */
    @SubscribeEvent
    public static void installPool(ServerAboutToStartEvent event) {
        // Installed before the server starts, so the first deal of a run already uses Hoard's rule
        // rather than the common-rows default held in HoardName.
        HoardName.pool(Hoard::availableTo);
    }

    /**
     * Earns the Unwritten for a living server player who is waiting on it, once {@code eaDue} says it
     * is time, and syncs the hoard when it was newly earned.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in both phases and on both sides. Only the END phase on a server
        // player goes on, so earning is tried once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Hoard hoard = Hoard.of(player);
        if (hoard == null || !hoard.waitingOnEa() || !player.m_6084_()) {
            return;
        }
        // eaDue gates the attempt, and the sync is sent only when earn reports a newly earned
        // name, so a waiting hoard sends nothing on the ticks in between.
        if (hoard.eaDue(player.m_9236_().m_46467_()) && hoard.earn(HoardName.UNWRITTEN)) {
            InkwrightNetwork.syncHoard(player, hoard);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Hoard.sync(event.getEntity());
    }

    /**
     * Respawn is a new server-side entity, so the client is sent the hoard again.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Hoard.sync(event.getEntity());
    }

    /**
     * A dimension change resends the hoard, the same as login and respawn.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Hoard.sync(event.getEntity());
    }

    /**
     * Carry the hoard across the clone. On death the original's capability is revived, read out,
     * written onto the new player if it has a hoard, and invalidated again. Non-death clones are
     * copied the same way.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            event.getOriginal().reviveCaps(); // invalidated again below
        }
        // After a death the original's capability can be read only because of the revive above.
        // Without it ifPresent finds nothing and the hoard is not carried.
        event.getOriginal().getCapability(HoardCapability.HOARD).ifPresent(from ->
                event.getEntity().getCapability(HoardCapability.HOARD).ifPresent(to -> to.copyFrom(from)));
        if (event.isWasDeath()) {
            // Invalidated again so the dead original stops handing out the capability it was lent
            // for the copy.
            event.getOriginal().invalidateCaps();
        }
    }
}
