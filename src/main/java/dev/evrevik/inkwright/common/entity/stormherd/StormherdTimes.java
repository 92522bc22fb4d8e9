/*
 * Holds the timing constants for each of the Stormherd's moves, plus a pair of converters between
 * seconds and ticks at 20 per second. tick() rounds to the nearest tick: tick(1.55) gives 31 and
 * tick(0.80) gives 16. The int constants count ticks, and the double constants are clip seconds.
 * Several windows share endpoints, so moving one beat often means moving its neighbours too.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

/**
 * When the beats of the Stormherd's moves land: clip times in SECONDS (the clock the animation
 * is sampled by) and durations and intervals in server ticks, at 20 ticks per second.
 */
public final class StormherdTimes {

    private StormherdTimes() {}

    /** Seconds as whole server ticks. */
    public static int tick(double seconds) { return (int) Math.round(seconds * 20.0); }

    /** Whole server ticks back to seconds. */
    public static double seconds(int tick) { return tick / 20.0; }

    /* The roar. */
    public static final int ROAR_TICKS = 60;
    /**
     * As a tick count, seconds(22) gives 1.1 s into the roar's 60 ticks, which is 3 s.
     */
    public static final int ROAR = 22;
    public static final int WAKE_PARTY = 2;

    /* The take-off. */
    public static final int TAKEOFF_TICKS = 44;
    public static final int TAKEOFF_PRESS = 12;
    public static final int TAKEOFF_STROKE = 16;

    /* The hover cycle. */
    public static final int HOVER_MAX = 16;
    /**
     * The hover cycle spans 12 to 16 ticks, that is 0.6 to 0.8 s.
     */
    public static final int HOVER_MIN = 12;

    /* The lightning. */
    public static final int BOLT_TICKS = 52;
    /**
     * The jaws, leader, contact and tracking beats all end at 1.55 s, which is tick 31 of the
     * 52-tick (2.6 s) move.
     */
    public static final double BOLT_JAWS_FROM = 0.00;
    public static final double BOLT_JAWS_TO = 1.55;
    public static final double BOLT_LEADER_FROM = 0.35;
    public static final double BOLT_LEADER_TO = 1.55;
    public static final double BOLT_CONTACT = 1.55;
    public static final double BOLT_TRACK_TO = 1.55;

    /* The chain. */
    public static final int FORK_TICKS = 48;
    /**
     * FORK_TRACK_TO repeats the crawl's end, and contact comes at tick 20.
     */
    public static final double FORK_CRAWL_FROM = 0.30;
    public static final double FORK_CRAWL_TO = 0.95;
    public static final double FORK_LINK_FROM = 0.30;
    public static final double FORK_CONTACT = 1.00;
    /**
     * An int, so a count of ticks.
     */
    public static final int FORK_HOP_EVERY = 2;
    public static final double FORK_TRACK_TO = 0.95;

    /* The beam: charge, on, off. */
    public static final int BEAM_TICKS = 80;
    /**
     * The charge ends exactly when the beam turns on. The beam then runs 2.0 s (40 ticks) and goes
     * off at tick 58 of 80.
     */
    public static final double BEAM_CHARGE_FROM = 0.00;
    public static final double BEAM_CHARGE_TO = 0.90;
    public static final double BEAM_ON = 0.90;
    public static final double BEAM_OFF = 2.90;

    /* The call. */
    public static final int CALL_TICKS = 72;
    /**
     * The climb ends at CALL_UP. Contact comes at tick 36 of 72.
     */
    public static final double CALL_CLIMB_FROM = 0.20;
    public static final double CALL_CLIMB_TO = 0.80;
    public static final double CALL_UP = 0.80;
    public static final double CALL_CONTACT = 1.80;

    /* The lunge. */
    public static final int LUNGE_TICKS = 48;
    public static final double LUNGE_CHARGE_FROM = 0.00;
    public static final double LUNGE_CHARGE_TO = 0.75;
    /**
     * The commit at 0.60 falls inside the 0–0.75 charge. The bite from 1.00 to 1.05 spans ticks 20
     * to 21, and punishment starts where the bite ends.
     */
    public static final double LUNGE_COMMIT = 0.60;
    public static final double LUNGE_BITE = 1.00;
    public static final double LUNGE_BITE_END = 1.05;
    public static final double LUNGE_PUNISH_FROM = 1.05;
    public static final double LUNGE_PUNISH_TO = 1.60;

    /* The rake: the right paw, then the left. */
    public static final int RAKE_TICKS = 52;
    /**
     * The two lit windows meet at 0.85 s. The int windows below are ticks: 15–18 is 0.75–0.9 s.
     */
    public static final double RAKE_RIGHT_LIT_FROM = 0.00;
    public static final double RAKE_RIGHT_LIT_TO = 0.85;
    public static final double RAKE_LEFT_LIT_FROM = 0.85;
    public static final double RAKE_LEFT_LIT_TO = 1.40;
    public static final int RAKE_RIGHT_FROM = 15;
    public static final int RAKE_RIGHT_TO = 18;
    public static final int RAKE_LEFT_FROM = 25;
    public static final int RAKE_LEFT_TO = 28;

    /** The marked tick of each paw's strike. */
    public static final int RAKE_RIGHT_MARK = RAKE_RIGHT_FROM + 1;
    /**
     * The marks evaluate to 16 and 27, one and two ticks into their windows, and follow the FROM
     * values if those move.
     */
    public static final int RAKE_LEFT_MARK = RAKE_LEFT_FROM + 2;

    /* The lash. */
    public static final int LASH_TICKS = 52;
    /**
     * In ticks, the lit window runs about 6 to 15, ahead of the strike window of ticks 17–24.
     */
    public static final double LASH_LIT_FROM = 0.30;
    public static final double LASH_LIT_TO = 0.75;
    public static final double LASH_TRAIL_FROM = 0.85;
    public static final double LASH_TRAIL_TO = 1.25;
    public static final int LASH_FROM = 17;
    public static final int LASH_TO = 24;
    public static final int LASH_MARK = 21;

    /* The buffet. */
    public static final int BUFFET_TICKS = 48;
    /**
     * The edge ends at contact, tick 19.
     */
    public static final double BUFFET_EDGE_FROM = 0.20;
    public static final double BUFFET_EDGE_TO = 0.95;
    public static final double BUFFET_CONTACT = 0.95;
    public static final double BUFFET_PUNISH_TO = 1.50;

    /* The earthing discharge. */
    public static final int EARTHING_TICKS = 68;
    public static final double EARTHING_LIT_FROM = 0.00;
    public static final double EARTHING_LIT_TO = 0.80;
    /**
     * The slam lands at tick 16 and the discharge at tick 40. EARTHING_SPREAD is counted in ticks.
     */
    public static final double EARTHING_SLAM = 0.80;
    public static final int EARTHING_SPREAD = 10;
    public static final double EARTHING_DISCHARGE = 2.00;
    public static final double EARTHING_BRANCH_TAIL = 0.30;
    public static final double EARTHING_PUNISH_TO = 2.60;

    /* The sweep. */
    public static final int SWEEP_LEADER_EVERY = 5;
    public static final int SWEEP_STRIKE_AFTER = 20;
    public static final int SWEEP_IN_MAX = 60;

    /* The dive. */
    public static final int DIVE_TICKS = 56;
    /**
     * Together, the run-in and travel take 40 of the 56 ticks. Contact comes at tick 23.
     */
    public static final int DIVE_IN = 20;
    public static final int DIVE_TRAVEL = 20;
    public static final double DIVE_CONTACT = 1.15;
    public static final double DIVE_PUNISH_TO = 1.90;

    /* The wind. */
    public static final int WIND_TICKS = 64;
    public static final double WIND_EDGE_FROM = 0.20;
    public static final double WIND_EDGE_TO = 0.60;
    public static final double WIND_TRACK_TO = 0.35;

    /** The driven-down gusts, the scale each one blows at, and the gale's window. */
    public static final double[] WIND_STROKES = {0.95, 1.75, 2.55};

    /**
     * Parallel to WIND_STROKES: index i gives the scale of stroke i, so both arrays must keep
     * three entries. The strokes are 0.8 s apart, and the gale window opens on the first one.
     */
    public static final float[] WIND_STROKE_SCALE = {0.85F, 1.0F, 1.15F};
    public static final double GALE_FROM = 0.95;
    public static final double GALE_TO = 3.95;

    /* The landing. */
    public static final int LAND_TICKS = 48;
    /**
     * The hind feet land at tick 20 and the fore feet at tick 27.
     */
    public static final double LAND_HIND = 1.00;
    public static final double LAND_FORE = 1.35;

    /* The crash. */
    public static final int CRASH_TICKS = 36;

    /** The impact beat. */
    public static final double CRASH_CONTACT = 0.30;

    /**
     * 160 ticks make 8 s.
     */
    public static final int GROUNDED_TICKS = 160;
    public static final int RISE_TICKS = 52;
    public static final int DRINK_TICKS = 100;

    /** The bolt ticks of the drink, and what one bolt is worth. */
    public static final int[] DRINK_BOLTS = {0, 10, 22, 30, 42, 50, 60, 70, 82, 90};

    /**
     * Ten bolts worth 10.0 each add up to 100.0. The last bolt, at tick 90, falls inside the
     * 100-tick drink.
     */
    public static final float DRINK_GAIN = 10.0F;
    public static final int TURN_TICKS = 40;
    public static final int FLINCH_TICKS = 16;

    /**
     * 200 ticks make 10 s.
     */
    public static final int CAP_EVERY = 200;

    public static final int CAP_MARK = 30;

    public static final int LEAK_EVERY = 40;

    public static final int CAP_DESCENT = 60;

    public static final int ELMO_ROD_TICKS = 24;

    /**
     * CHARGED_TICKS spans two CHARGED_EVERY intervals.
     */
    public static final int CHARGED_TICKS = 40;
    public static final int CHARGED_EVERY = 20;

    /**
     * 300 ticks make 15 s.
     */
    public static final int ROD_SPENT_TICKS = 300;

    /* The tempest. */
    public static final int TEMPEST_TICKS = 210;

    /**
     * The tempest runs 210 ticks, or 10.5 s.
     */
    public static final double TEMPEST_BREW_FROM = 0.30;

    /** The call, every strike, and the clear. */
    public static final double TEMPEST_CALL = 4.40;
    /**
     * Nine ascending strikes fall between the call and the clear. They run from tick 112 (5.60 s)
     * to tick 170 (8.50 s), and the clear comes at tick 180, all inside 210.
     */
    public static final double[] TEMPEST_STRIKES = {5.60, 6.05, 6.40, 6.80, 7.10, 7.45, 7.75, 8.10, 8.50};
    public static final double TEMPEST_CLEAR = 9.00;

    /**
     * 20 ticks make one second.
     */
    public static final int TEMPEST_MARK_LEAD = 20;

    /* The death. */
    public static final int DEATH_TICKS = 140;

    /**
     * DEATH_CLIP and DEATH_BODY_FROM are both 100, leaving 40 of the 140 ticks. DEATH_BREAK, at
     * 64, comes earlier.
     */
    public static final int DEATH_CLIP = 100;

    public static final int DEATH_BREAK = 64;

    public static final int DEATH_BODY_FROM = 100;

    public static final int DEATH_BODY_EVERY = 3;
}
