package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The sky grades raised while a ceremony is performed, and the flash when its verdict lands.
 *
 * <p>An ultimate tints the sky widely and dims the world; a lesser spell tints a smaller
 * area and raises its own column.
 *
 * <p>A kill switch is provided. ({@code -Dinkwright.reach=off})
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UltimateReach {

    /**
     * Not instantiable; everything here is static and shared across all levels.
     */
    private UltimateReach() {}

    /** Kill switch: {@code -Dinkwright.reach=off}. */
    public static final boolean ON =
            !"off".equals(System.getProperty("inkwright.reach"));

    // ---- the figure's voice --------------------------------------------------

    public static final double FAR_RANGE = 256.0;

    public static final double SKY_REACH = 64.0;

    public static final double SKY_OVER = 60.0;

    /**
     * 64 × 1.5 = 96.
     */
    public static final double FLASH_REACH = SKY_REACH * 1.5;

    /**
     * Lifetime of the single grade laid by released(), in ticks.
     */
    public static final int FLASH_TICKS = 40;

    /** The largest share of the world's light shed while an ultimate is called. */
    public static final float DIM_SHARE = 0.45f;

    // ---- an ordinary spell's voice -------------------------------------------

    public static final double LESSER_REACH = 24.0;

    public static final double LESSER_OVER = 36.0;

    public static final double LESSER_FLASH = 40.0;

    /**
     * Lifetime of the single grade laid by completed(), in ticks.
     */
    public static final int LESSER_FLASH_TICKS = 30;

    public static final float LESSER_COLUMN = 0.45f;

    /** How often the sky is graded again while the calling is raised. */
    static final int BEAT = 20;

    /**
     * How long each standing grade lasts; longer than {@link #BEAT} so the sky does not
     * lapse between two beats.
     */
    static final int LIFE = 50;

    /**
     * Stands in as the name wherever the spell is null, so sky() and end() use the same name and
     * key.
     */
    static final String UNNAMED = "ceremony";

    // ---- the calling ---------------------------------------------------------

    /**
     * A raised calling, graded again every {@link #BEAT} while its caster is performing.
     */
    private record Held(ServerLevel level, UUID caster, @Nullable Spell spell, Vec3 at,
                        int ink, boolean ultimate, int key, int column, String columnId) {
        /** A ceremony nobody could name is spoken as one. */
        String name() {
            return spell == null ? UNNAMED : spell.id().m_135815_();
        }

        /** A nameless ceremony has no spell. */
        public @Nullable Spell spell() {
            return spell;
        }
    }

    /**
     * One entry per begun() call. A caster may hold several at once; holds() and released() look
     * through all of them.
     */
    private static final List<Held> HELD = new ArrayList<>();

    /**
     * The ceremony has begun and the calling is raised.
     *
     * @param spell the spell being performed, or {@code null} when there is none—which is
     *              never an ultimate.
     */
    public static void begun(ServerLevel level, Player caster, @Nullable Spell spell, Vec3 at, int colour) {
        // With the switch off, nothing is recorded, so holds() stays false.
        if (!ON || caster == null) {
            return;
        }
        // Ultimates.is(null) is false, so a nameless ceremony is always graded as a lesser one.
        boolean ultimate = Ultimates.is(spell);
        // The spell's own ink, or the given colour when there is no spell.
        int ink = 0xFF000000 | (spell != null ? InkShade.inkOf(spell.id().m_135815_()) : colour);
        long now = level.m_46467_();
        // The key takes in the level, the caster and the current time, so callings raised on
        // different ticks get different keys.
        int key = Sfx.standingKey(level.m_46472_().m_135782_(), caster.m_20148_(), "reach", now);
        // An empty id and a zero handle mean "no column"; end() tests the handle against 0.
        String columnId = "";
        int column = 0;
        if (!ultimate) {
            // A lesser spell raises its own column here; it is removed in end().
            columnId = Ultimates.COLUMN;
            // Setting bit 29 keeps the handle nonzero even when the key is 0. For example, a key
            // of 0x5 becomes 0x20000005.
            column = key | 0x20000000;
            try (Sfx.As as = spell != null ? Sfx.as(spell) : Sfx.as(UNNAMED)) {
                Sfx.vfx(level, columnId, at, Sfx.UP, LESSER_COLUMN, column);
            }
        }
        Held held = new Held(level, caster.m_20148_(), spell, at, ink, ultimate, key, column, columnId);
        HELD.add(held);
        // Grade now rather than waiting for the next beat, which may be up to BEAT ticks away.
        sky(held);
    }

    private static void sky(Held held) {
        ServerLevel level = held.level();
        try (Sfx.As as = Sfx.as(held.name(), held.key(), LIFE)) {
            if (held.ultimate()) {
                Sfx.grade(level, held.at(), Screen.Grade.INKSKY, 128.0, SKY_OVER, 0f, held.ink(), LIFE);
                // And a touch of the world's light, while the calling is held.
                // The darker the sky already is, the less is left to dim; below a small
                // share the dim is skipped altogether.
                float share = DIM_SHARE * (1f - level.m_7445_() / 11f);
                if (share > 0.08f) {
                    // The dim uses its own key so that end() can lift it separately from the sky
                    // grade.
                    try (Sfx.As dim = Sfx.as(held.name(), dimKey(held), LIFE)) {
                        Sfx.grade(level, held.at(), Screen.Grade.DIM, 64.0, 0, share, held.ink(), LIFE);
                    }
                }
            } else {
                Sfx.grade(level, held.at(), Screen.Grade.INKSKY, 48.0, LESSER_OVER, 2f, held.ink(), LIFE);
            }
        }
    }

    /**
     * The drop-off of an ultimate: one flash where the circle stood.
     */
    static void released(ServerLevel level, Player caster, Spell spell) {
        // The spell is dereferenced below, so it must be non-null; resolved() only calls this for
        // a declared ultimate.
        if (!ON || caster == null) {
            return;
        }
        // Where the circle stood, not where the caster does.
        Vec3 at = caster.m_20182_();
        // There is no break, so the last matching entry wins. The entry is left in place; only the
        // tick handler removes it.
        for (Held held : HELD) {
            if (held.caster().equals(caster.m_20148_()) && held.level() == level) {
                at = held.at();
            }
        }
        int ink = 0xFF000000 | InkShade.inkOf(spell.id().m_135815_());
        try (Sfx.As as = Sfx.as(spell)) {
            // Once, not on a beat—it has landed.
            Sfx.grade(level, at, Screen.Grade.INKSKY, 192.0, SKY_OVER, 1f, ink, FLASH_TICKS);
        }
    }

    /**
     * A lesser spell's verdict flashing its sky. Never an ultimate; those flash in
     * {@link #released}.
     */
    static void completed(ServerLevel level, Player caster, @Nullable Spell spell, Vec3 at, int colour) {
        // Ultimates are skipped because their flash comes from released().
        if (!ON || caster == null || Ultimates.is(spell)) {
            return;
        }
        int ink = 0xFF000000 | (spell != null ? InkShade.inkOf(spell.id().m_135815_()) : colour);
        try (Sfx.As as = spell != null ? Sfx.as(spell) : Sfx.as(UNNAMED)) {
            Sfx.grade(level, at, Screen.Grade.INKSKY, 80.0, LESSER_OVER, 1f, ink, LESSER_FLASH_TICKS);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END || HELD.isEmpty()) {
            return;
        }
        Iterator<Held> it = HELD.iterator();
        while (it.hasNext()) {
            Held held = it.next();
            Player caster = held.level().m_46003_(held.caster());
            // A caster no longer found in the level, or no longer performing, ends the calling.
            // Removal goes through the iterator so the loop can continue.
            if (caster == null || !Ceremony.isPerforming(caster)) {
                end(held);
                it.remove();
                continue;
            }
            // Timed on the level's own clock, so the first re-grade comes 1 to 20 ticks after
            // begun(). LIFE of 50 covers that gap.
            if (held.level().m_46467_() % BEAT == 0) {
                sky(held);
            }
        }
    }

    private static void end(Held held) {
        ServerLevel level = held.level();
        // Name and key must match those used in sky(), or the grade is not lifted.
        Sfx.unstand(level, held.at(), held.name(), held.key(), 128.0);
        if (held.ultimate()) {
            Sfx.unstand(level, held.at(), held.name(), dimKey(held), 128.0);
        }
        // Only a lesser spell has a column here; an ultimate's is kept by Ultimates.
        if (held.column() != 0) {
            Sfx.vfxKill(level, held.at(), held.columnId(), held.column());
        }
    }

    private static int dimKey(Held held) {
        return Sfx.standingKey(held.key(), "dim");
    }

    /**
     * Whether this caster's calling is still raised.
     */
    public static boolean holds(Player caster) {
        // Matches the caster's UUID in any level.
        for (Held held : HELD) {
            if (held.caster().equals(caster.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Entries are dropped without end(), so no unstand or column kill is sent.
        HELD.clear();
    }

    public static void forgetAll() {
        HELD.clear();
    }
}
