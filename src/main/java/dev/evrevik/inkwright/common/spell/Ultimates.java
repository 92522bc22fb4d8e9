package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The scarcest spells.
 *
 * <p>An ultimate may be cast once per in-game day. Resolving one drains the
 * <i>entire</i> weft tank and lays a toll on the body.
 *
 * <p>A caster with an infinite weft is never refused and pays no toll.
 *
 * <h2>The toll</h2>
 * {@value #BASE_TOLL} points of maximum health, taken through an attribute modifier and
 * never below {@link #FLOOR}. Whatever does not fit above the floor is simply not taken.
 * The toll lifts after {@link #TOLL_TICKS} ticks of game time.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Ultimates {

    /**
     * Not instantiable; all state is static.
     */
    private Ultimates() {}

    /** The tax: {@value} points of maximum health. */
    public static final float BASE_TOLL = 4f;

    /** How long the toll stands, in ticks of game time. */
    public static final int TOLL_TICKS = 24000;

    /** The maximum health a toll never pushes the body below. */
    public static final float FLOOR = 6f;

    /**
     * The column an ultimate raises. It grows with the circle's progress, read every
     * {@link #GROWTH_EVERY} ticks.
     */
    public static final String COLUMN = "ultimate_column";

    /** How often, in ticks, the circle's progress is read again. */
    public static final int GROWTH_EVERY = 10;

    /** Persistent-data keys. */
    private static final String DAY = "inkwright.ultimate_day";
    private static final String TOLL = "inkwright.ultimate_toll";
    private static final String TOLL_UNTIL = "inkwright.ultimate_toll_until";

    /**
     * A fixed id lets apply() remove the previous modifier before adding a new one, so at most one
     * toll modifier is ever present.
     */
    private static final UUID TOLL_ID = UUID.fromString("6f0c6f1e-8f4a-4c4b-9e7b-55c7a1d2e301");
    private static final Set<Spell> ALL = new HashSet<>();

    /** The paths of the declared spells' ids, compared against {@link Sfx#figureNow()}. */
    private static final Set<String> PATHS = new HashSet<>();

    public static boolean isPath(String path) {
        return path != null && PATHS.contains(path);
    }

    /** How far to gather, doubled for an ultimate's figure. */
    public static double reach() {
        // Ultimates gather twice as far only while the kill switch is on; otherwise the reach is
        // always 128.
        return UltimateReach.ON && isPath(Sfx.figureNow()) ? 256.0 : 128.0;
    }

    /** Registers an ultimate, by spell and by path. */
    public static void declare(Spell spell) {
        // Both are sets, so declaring the same spell twice changes nothing.
        ALL.add(spell);
        PATHS.add(spell.id().m_135815_());
    }

    public static boolean is(Spell spell) {
        return spell != null && ALL.contains(spell);
    }

    public static Set<Spell> all() {
        // An unmodifiable snapshot; spells declared later do not appear in it.
        return Set.copyOf(ALL);
    }

    /** The current in-game <b>day</b>. */
    private static long dayOf(ServerLevel level) {
        // Integer division: 47999 is day 1 and 48000 is day 2.
        return level.m_46468_() / 24000L;
    }

    /** Whether {@code player} has already spent their one ultimate today. */
    public static boolean spentToday(ServerLevel level, Player player) {
        CompoundTag data = player.getPersistentData();
        // Only an exact match counts. A stored day that differs in either direction leaves the
        // player free.
        return data.m_128441_(DAY) && data.m_128454_(DAY) == dayOf(level);
    }

    /**
     * The gate for <b>every</b> ultimate: refused when one was already spent today,
     * unless the weft is infinite.
     *
     * @return {@code true} to <b>deny</b>.
     * @param spell the declared spell
     */
    public static boolean refused(ServerLevel level, Player player, Spell spell, Weft weft) {
        // Non-ultimates are never refused here.
        return is(spell) && !weft.isInfinite() && spentToday(level, player);
    }

    /** Called after an ultimate resolves: marks the day, drains the tank and lays the toll.
     * @param spell the ultimate to toll
     */
    public static void resolved(ServerLevel level, Player caster, Spell spell) {
        // The order matters. The flash and hit-stop come first and run even for a spared caster.
        // The spare check then consumes at most one spare.
        if (!is(spell) || caster == null) return;
        // These run even for a spared caster.
        UltimateReach.released(level, caster, spell);
        HitStop.released(level, caster);
        if (SPARED.remove(caster.m_20148_())) return;

        Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
        // With no weft capability or an infinite weft, no day is marked, nothing is drained and no
        // toll is laid.
        if (weft == null || weft.isInfinite()) return;

        caster.getPersistentData().m_128356_(DAY, dayOf(level));
        // Spending the whole current amount empties the tank.
        weft.spend(weft.current());
        if (caster instanceof ServerPlayer player) InkwrightNetwork.syncTo(player, weft);
        toll(level, caster, BASE_TOLL);
    }

    /**
     * Casters whose next resolved ultimate marks no day, drains no tank and lays no
     * <b>toll</b>.
     */
    private static final Set<UUID> SPARED = new HashSet<>();

    /** Spares the caster's next resolved ultimate.
     * @param caster the caster to spare
     */
    public static void spare(Player caster) {
        // A set, so sparing twice still spares only the next single resolve.
        if (caster != null) SPARED.add(caster.m_20148_());
    }

    /**
     * Lowers the caster's maximum health by up to {@code health}, never below
     * {@link #FLOOR}; what does not fit is not taken.
     *
     * @param health how much to tax.
     * @return what <b>was</b> taken.
     */
    public static float toll(ServerLevel level, Player caster, float health) {
        Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft != null && weft.isInfinite()) return 0f;

        CompoundTag data = caster.getPersistentData();
        float held = data.m_128457_(TOLL);
        AttributeInstance max = caster.m_21051_(Attributes.f_22276_);
        if (max == null) return 0f;

        // The maximum without the toll; only what still lies above the floor may be taken.
        double without = max.m_22135_() + held;
        // This reduces to the current attribute value minus FLOOR. For example, a value of 20
        // leaves 14 of room, so the full 4 is taken. A value of 8 leaves 2, and a value of 6 or
        // less leaves nothing.
        float room = (float) Math.max(0.0, without - FLOOR - held);

        float taken = Math.min(health, room);
        // Tolls add up. A second toll of 4 on top of a held toll of 4 stores 8.
        data.m_128350_(TOLL, held + taken);
        // Reset even when nothing was taken, so the whole toll stands a full TOLL_TICKS from this
        // call.
        data.m_128356_(TOLL_UNTIL, level.m_46467_() + TOLL_TICKS);
        apply(caster);
        // A call that took nothing sends no message.
        if (taken > 0f) caster.m_5661_(
                Component.m_237110_("message.inkwright.ultimate.toll", String.format("%.1f", taken / 2)), true);
        return taken;
    }

    /** The toll currently laid on the player. */
    public static float tollOf(Player player) {
        return player.getPersistentData().m_128457_(TOLL);
    }

    /** Re-applies the toll modifier from persistent data.
     * @param player the player to apply
     */
    private static void apply(Player player) {
        AttributeInstance max = player.m_21051_(Attributes.f_22276_);
        if (max == null) return;

        // Remove before adding so repeated calls never stack modifiers.
        max.m_22120_(TOLL_ID);
        float held = player.getPersistentData().m_128457_(TOLL);
        if (held > 0f) {
            max.m_22118_(new AttributeModifier(TOLL_ID,
                    "Inkwright ultimate toll", -held, AttributeModifier.Operation.ADDITION));
        }
        // Lowering the cap does not lower current health by itself.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /** Clears the day mark and the toll.
     * @param player the player to forgive
     */
    public static void forgive(Player player) {
        CompoundTag data = player.getPersistentData();
        // The day mark goes too, so an ultimate can be cast again today.
        data.m_128473_(DAY);
        data.m_128473_(TOLL);
        data.m_128473_(TOLL_UNTIL);
        apply(player);
    }

    // ---- the column, standing while they call --------------------------------

    private record Column(ServerLevel level, UUID caster, String id, Vec3 at, int handle) {}

    private static final List<Column> COLUMNS = new ArrayList<>();

    /** What each column was last told, so only a change <i>moves</i> it. */
    private static final Map<Integer, Float> GROWN = new HashMap<>();

    /**
     * Raises an ultimate's column; it stands until the caster stops performing.
     */
    public static void begun(ServerLevel level, Player caster, Spell spell, Vec3 at) {
        if (!is(spell)) return;

        // Handle from game time and entity id, tagged with a high bit.
        int handle = (int) (level.m_46467_() * 31 + caster.m_19879_() * 7919L) | 0x4000_0000;
        String id = COLUMN;
        try (Sfx.As as = Sfx.as(spell)) {
            // Pointing straight up.
            Sfx.vfx(level, id, at, new Vec3(0, 1, 0), 1f, handle);
            Sfx.vfxInput(level, at, id, handle, 3, 0f);
        }
        // Seeded at 0 to match the input just sent, so no growth is sent until progress moves by
        // 0.005.
        GROWN.put(handle, 0f);
        COLUMNS.add(new Column(level, caster.m_20148_(), id, at, handle));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || COLUMNS.isEmpty()) return;

        Iterator<Column> it = COLUMNS.iterator();
        while (it.hasNext()) {
            Column column = it.next();
            Player caster = column.level().m_46003_(column.caster());
            if (caster == null || !Ceremony.isPerforming(caster)) {
                Sfx.vfxKill(column.level(), column.at(), column.id(), column.handle());
                GROWN.remove(column.handle());
                it.remove();
                continue;
            }

            // Grow the column every GROWTH_EVERY ticks, only when progress has moved.
            float progress = Ceremony.progressOf(caster);
            Float told = GROWN.get(column.handle());
            // Negative progress is never sent. Growth is read only on ticks that fall on a
            // multiple of GROWTH_EVERY.
            if (progress < 0 || column.level().m_46467_() % GROWTH_EVERY != 0) continue;
            // Small moves are skipped: with 0.50 already told, a progress of 0.504 sends nothing.
            if (told != null && Math.abs(progress - told) < 0.005f) continue;

            Sfx.vfxInput(column.level(), column.at(), column.id(), column.handle(), 3, progress);
            GROWN.put(column.handle(), progress);
        }
    }

    /** The number of standing columns. */
    public static int columns() {
        return COLUMNS.size();
    }

    // ---- the tab comes due ------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        // Counted on each player's own tick counter, so a toll may lift up to 99 ticks after it
        // falls due.
        if (event.player.f_19797_ % 100 != 0) return; // every five seconds is plenty

        CompoundTag data = event.player.getPersistentData();
        if (data.m_128457_(TOLL) <= 0f) return;
        if (event.player.m_9236_().m_46467_() < data.m_128454_(TOLL_UNTIL)) return;

        // Only the toll is cleared; the day mark stays.
        data.m_128473_(TOLL);
        data.m_128473_(TOLL_UNTIL);
        apply(event.player);
        event.player.m_5661_(Component.m_237115_("message.inkwright.ultimate.healed"), true);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag was = event.getOriginal().getPersistentData();
        CompoundTag now = event.getEntity().getPersistentData();
        // Only keys present on the old entity are written to the new one.
        for (String key : new String[]{DAY, TOLL, TOLL_UNTIL}) {
            if (was.m_128441_(key)) now.m_128365_(key, was.m_128423_(key).m_6426_());
        }
        // The new entity starts without the modifier, so it is rebuilt from the copied data.
        apply(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Modifiers do not outlive a session, the tax does.
        apply(event.getEntity());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // SPARED is kept here; only forgetAll() clears it. Columns are dropped without a vfxKill.
        COLUMNS.clear();
        GROWN.clear();
    }

    public static void forgetAll() {
        COLUMNS.clear();
        GROWN.clear();
        SPARED.clear();
    }
}
