/*
 * Catalogs four spirit kinds as enum constants, each fixing a collision box, a render scale,
 * health, speed, armor, a palette name and three moves, plus death timings derived from its id. A
 * Move describes one attack clip by its length, the tick its hit lands, its reach, arc, damage,
 * knockback and style. It answers which ticks make contact either as a list or by a per-tick test.
 * The shared GUARD move sits outside the four kinds.
 */
package dev.evrevik.inkwright.common.entity;

/** The four supplied spirit kinds: body size, stats, palette and their three moves. */
public enum SuppliedSpiritKind {
    /**
     * Arguments run id, box width, box height, visual height, health, speed, armor, palette, then
     * the first, second and ranged moves; each Move gives clip, duration, impact tick, reach, arc,
     * damage, knockback and style.
     */
    DEBT_COLLECTOR("debt_collector", 1.15f, 2.60f, 1.7f, 80.0, 0.23, 6.0, "holy",
            new Move("Hook_Sweep", 34, 15, 3.5, 135.0, 9.0f, .5, Style.MELEE),
            new Move("Ground_Slam", 42, 21, 4.0, 360.0, 12.0f, .8, Style.SLAM),
            new Move("Chain_Pull", 44, 29, 10.0, 32.0, 6.0f, 0.0, Style.PULL)),
    THORNBOUND_DUELIST("thornbound_duelist", .95f, 2.40f, 1.75f, 60.0, 0.30, 4.0, "nature",
            new Move("Blade_Slash", 26, 11, 3.4, 130.0, 7.0f, .3, Style.MELEE),
            new Move("Blade_Thrust", 30, 13, 4.0, 55.0, 9.0f, .4, Style.LUNGE),
            new Move("Root_Cast", 40, 26, 10.0, 36.0, 5.0f, 0.0, Style.ROOT)),
    REDACTOR("redactor", 1.10f, 2.70f, 1.7f, 70.0, 0.27, 5.0, "shadow",
            new Move("Cross_Cut", 30, 13, 3.8, 150.0, 5.0f, .2, Style.DOUBLE_CUT),
            new Move("Shear_Lunge", 34, 15, 4.2, 65.0, 11.0f, .6, Style.LUNGE),
            new Move("Seal_Rend", 40, 26, 9.0, 40.0, 7.0f, .2, Style.REND)),
    SIEGE_CANTOR("siege_cantor", 1.35f, 3.00f, 1.7f, 110.0, 0.20, 8.0, "arcane",
            new Move("Fork_Strike", 38, 19, 4.0, 100.0, 11.0f, .6, Style.MELEE),
            new Move("Ground_Pulse", 44, 22, 5.0, 360.0, 13.0f, 1.0, Style.SLAM),
            new Move("Siege_Note", 64, 16, 14.0, 30.0, 2.5f, 0.0, Style.NOTE));

    public record Move(String clip, int duration, int impact, double reach,
                       double arc, float damage, double knockback, Style style) {
        /**
         * Example: Cross_Cut (impact 13) yields {13, 20}, while GUARD (impact -1) yields none. The
         * NOTE list is fixed, and it equals what contactsAt gives only when impact is 16, as it is
         * for Siege_Note.
         */
        public int[] contactTicks() {
            return style == Style.NOTE ? new int[]{16, 19, 22, 25, 28, 31, 34, 37}
                    : style == Style.DOUBLE_CUT ? new int[]{impact, impact + 7}
                    : impact < 0 ? new int[0] : new int[]{impact};
        }
        /**
         * Per-tick form of contactTicks: a NOTE move hits on every third tick for 21 ticks from
         * impact, 8 hits in all, and a negative impact never matches a non-negative tick.
         */
        public boolean contactsAt(int tick) {
            if (style == Style.NOTE) {
                return tick >= impact && tick <= impact + 21 && (tick - impact) % 3 == 0;
            }
            return tick == impact || (style == Style.DOUBLE_CUT && tick == impact + 7);
        }
    }

    public enum Style {
        MELEE, DOUBLE_CUT, LUNGE, SLAM, PULL, ROOT, REND, NOTE, GUARD
    }

    /**
     * Shared by every kind: it lasts 32 ticks and has impact -1, so it never makes contact.
     */
    public static final Move GUARD = new Move("Guard", 32, -1, 0, 0, 0, 0, Style.GUARD);

    public final String id;
    public final String palette;
    public final float width;
    public final float height;
    public final float scale;
    public final double health;
    public final double speed;
    public final double armor;
    public final Move first;
    public final Move second;
    public final Move ranged;

    public static final int DEATH_DURATION = 53;
    public final int deathEffectTick;
    public final int deathDissolveStart;
    public final int deathDissolveEnd;
    public final String deathEffectId;

    SuppliedSpiritKind(String id, float width, float height, float visualHeight,
                       double health, double speed, double armor, String palette,
                       Move first, Move second, Move ranged) {
        this.id = id;
        this.width = width;
        this.height = height;
        // Example: DEBT_COLLECTOR gives 2.60 / 1.7 ≈ 1.53, and SIEGE_CANTOR gives 3.00 / 1.7 ≈
        // 1.76.
        this.scale = height / visualHeight;
        this.health = health;
        this.speed = speed;
        this.armor = armor;
        this.palette = palette;
        this.first = first;
        this.second = second;
        this.ranged = ranged;
        // Example: REDACTOR gets "redactor_departure".
        this.deathEffectId = id + "_departure";
        // REDACTOR takes the default branches, with its effect at 20 and dissolving from 26.
        // SIEGE_CANTOR starts dissolving on its effect tick, the others six ticks after it. Every
        // end tick, 50 or 51, falls inside DEATH_DURATION.
        this.deathEffectTick = switch (id) {
            case "siege_cantor" -> 12;
            case "debt_collector" -> 24;
            case "thornbound_duelist" -> 28;
            default -> 20;
        };
        this.deathDissolveStart = switch (id) {
            case "siege_cantor" -> 12;
            case "debt_collector" -> 30;
            case "thornbound_duelist" -> 34;
            default -> 26;
        };
        this.deathDissolveEnd = id.equals("thornbound_duelist") ? 51 : 50;
    }
}
