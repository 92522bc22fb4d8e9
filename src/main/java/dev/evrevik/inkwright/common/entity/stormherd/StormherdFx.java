/*
 * Holds the string ids of the Stormherd's visual effects as constants, with double sizes and int
 * tick counts declared beside some of them. Two arrays group the ids by spawning side. Each of the
 * 75 id constants appears in exactly one array: 35 in SERVER and 40 in CLIENT. A new id is
 * therefore grouped only once it is listed in one of them.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

/**
 * The Stormherd's effect ids, split by the side that spawns them, plus the sizes some of those
 * effects are drawn at.
 */
public final class StormherdFx {
    /**
     * From here to RAIN_HEAVY every id is listed in CLIENT. The sizes declared between them are
     * plain doubles that neither array refers to.
     */
    public static final String VEINS = "storm_veins";
    /**
     * Holds the same 24.0 as LEADER_LENGTH, but as a separate constant, so changing one leaves the
     * other as it is.
     */
    public static final double VEINS_LENGTH = 24.0;
    public static final String JAWS_BOLT = "storm_jaws_bolt";
    public static final String LEADER = "storm_leader";

    public static final double LEADER_LENGTH = 24.0;

    public static final double LEADER_OVER_EYE = 0.3;
    public static final String FORK_CRAWL = "storm_fork_crawl";
    public static final String BEAM_CHARGE = "storm_beam_charge";

    public static final String BEAM = "storm_beam";

    /**
     * Equal to StormherdMoves.BEAM_REACH, which beamRay scales by render scale over 11. At scale
     * 5.5 the ray reaches 20 while this value stays 40.
     */
    public static final double BEAM_LENGTH = 40.0;

    public static final double BEAM_THICK = 1.5;
    public static final String BEAM_FLOOR = "storm_beam_floor";

    public static final double BEAM_FLOOR_RADIUS = 2.5;

    public static final String CALL_CLIMB = "storm_call_climb";

    public static final String CALL_UP = "storm_call_up";
    public static final double CALL_UP_LENGTH = 40.0;
    public static final String LUNGE_CHARGE = "storm_lunge_charge";

    public static final String CLAW_LIT = "storm_claw_lit";
    public static final String TAIL_LIT = "storm_tail_lit";
    public static final String TAIL_TRAIL = "storm_tail_trail";
    public static final String WING_EDGE = "storm_wing_edge";
    public static final String FOREARM_LIT = "storm_forearm_lit";

    public static final String EARTH_BRANCH = "storm_earth_branch";
    public static final double EARTH_BRANCH_LENGTH = 2.0;

    public static final double EARTH_BRANCH_WIDTH = 0.8;
    public static final String EARTH_DISCHARGE = "storm_earth_discharge";

    public static final String SWEEP_TRACK = "storm_sweep_track";

    /**
     * SWEEP_TRACK_LENGTH, GALE_LENGTH, CALL_UP_LENGTH and BEAM_LENGTH each hold 40.0
     * independently, so editing one does not move the others.
     */
    public static final double SWEEP_TRACK_LENGTH = 40.0;
    public static final String DIVE_RING = "storm_dive_ring";

    /**
     * Holds the same 8.0 as DIVE_IMPACT_RADIUS, CRASH_RADIUS and TAKEOFF_RADIUS further down, each
     * declared separately.
     */
    public static final double DIVE_RING_RADIUS = 8.0;
    public static final String LAND_SHADOW = "storm_land_shadow";

    public static final double LAND_SHADOW_RADIUS = 9.0;
    public static final String GALE = "storm_gale";

    public static final double GALE_LENGTH = 40.0;
    public static final String GUST = "storm_gust";
    public static final String STRIKE_MARK = "storm_strike_mark";

    public static final double STRIKE_MARK_RADIUS = 3.0;

    public static final String DRINK = "storm_drink";
    public static final String GROUNDED = "storm_grounded";

    public static final String CAP = "storm_cap";
    public static final double CAP_RADIUS = 45.0;

    /**
     * CAP_LOW at 22.0 sits below this, and CAP_RADIUS shares its 45.0 with RAIN_RADIUS.
     */
    public static final double CAP_HIGH = 60.0;

    public static final double CAP_LOW = 22.0;
    public static final String RAIN = "storm_rain";
    public static final String RAIN_HEAVY = "storm_rain_heavy";

    public static final double RAIN_RADIUS = 45.0;

    public static final double RAIN_HEIGHT = 40.0;

    // Telegraph effects; each _T value is the tick count paired with its effect.
    public static final String LUNGE_LANE = "storm_lunge_lane";
    /**
     * At the game's 20 ticks per second, 60 ticks is three seconds. The six telegraph counts range
     * from 45 for RAKE_ZONE up to this 60.
     */
    public static final int LUNGE_LANE_T = 60;
    public static final String RAKE_ZONE = "storm_rake_zone";
    public static final int RAKE_ZONE_T = 45;
    public static final String LASH_ZONE = "storm_lash_zone";
    public static final int LASH_ZONE_T = 51;
    public static final String BUFFET_ZONE = "storm_buffet_zone";
    public static final int BUFFET_ZONE_T = 57;
    public static final String SLAM_ZONE = "storm_slam_zone";
    public static final int SLAM_ZONE_T = 48;
    public static final String BEAM_SWEEP = "storm_beam_sweep";
    public static final int BEAM_SWEEP_T = 54;

    /**
     * BEAM_SWEEP is the only telegraph id that carries a size as well as a tick count.
     */
    public static final double BEAM_SWEEP_RADIUS = 20.0;
    /**
     * Listed in CLIENT with the telegraph ids, but no tick count is paired with it.
     */
    public static final String WIND_WEDGE = "storm_wind_wedge";
    /**
     * From BOLT to OPENING every id is listed in SERVER, and the array keeps their declaration
     * order.
     */
    public static final String BOLT = "storm_bolt";
    public static final String FORK_HOP = "storm_fork_hop";
    public static final String SKY_BOLT = "storm_sky_bolt";

    public static final double SKY_BOLT_HEIGHT = 30.0;

    public static final String BOLT_HIT = "storm_bolt_hit";
    public static final String BOLT_BLOCKED = "storm_bolt_blocked";
    public static final String ELMO = "storm_elmo";
    public static final String ELMO_ROD = "storm_elmo_rod";
    public static final String ROD_SPENT = "storm_rod_spent";
    public static final String LINK = "storm_link";
    public static final String LEADER_HANG = "storm_leader_hang";
    public static final String DRINK_BOLT = "storm_drink_bolt";
    public static final String DRINK_DRY = "storm_drink_dry";

    public static final String LEAK_ARC = "storm_leak_arc";
    public static final String ARC = "storm_arc";
    public static final String CHARGED = "storm_charged";
    public static final String BITE_IMPACT = "storm_bite_impact";
    public static final String RAKE = "storm_rake";
    public static final String LASH = "storm_lash";
    public static final String WING_SLAM = "storm_wing_slam";
    public static final String DOWNDRAFT = "storm_downdraft";

    /**
     * DOWNDRAFT_RADIUS and SLAM_RADIUS both hold 6.0, as two independent values.
     */
    public static final double DOWNDRAFT_RADIUS = 6.0;
    public static final String SLAM = "storm_slam";

    public static final double SLAM_RADIUS = 6.0;
    public static final String DIVE_IMPACT = "storm_dive_impact";

    public static final double DIVE_IMPACT_RADIUS = 8.0;
    public static final String CRASH = "storm_crash";

    public static final double CRASH_RADIUS = 8.0;
    public static final String TOUCHDOWN = "storm_touchdown";

    /**
     * Holds the same 3.0 as STRIKE_MARK_RADIUS.
     */
    public static final double TOUCHDOWN_RADIUS = 3.0;
    public static final String TAKEOFF = "storm_takeoff";

    public static final double TAKEOFF_RADIUS = 8.0;
    public static final String MELEE_HIT = "storm_melee_hit";
    public static final String ROAR = "storm_roar";
    public static final String PHASE_CAP = "storm_phase_cap";
    public static final String BREAK = "storm_break";

    /**
     * At 40.0 this is smaller than CAP_RADIUS and RAIN_RADIUS, which are both 45.0.
     */
    public static final double BREAK_RADIUS = 40.0;
    public static final String BREAK_RAIN = "storm_break_rain";
    public static final String BREAK_BODY = "storm_break_body";
    public static final String HIT = "storm_hit";
    public static final String HIT_HEAD = "storm_hit_head";
    public static final String PHASE_OPEN = "storm_phase_open";
    public static final String OPENING = "storm_opening";
    /**
     * BREW through CLEAR are CLIENT ids again, declared after the server group.
     */
    public static final String BREW = "storm_brew";
    /**
     * The constant's name and its string differ: it holds "storm_charge", and any code matching on
     * strings sees only that value.
     */
    public static final String TEMPEST_CHARGE = "storm_charge";
    public static final String CRACKLE = "storm_crackle";
    public static final String STRIKE = "storm_strike";
    public static final String CLEAR = "storm_clear";

    /**
     * Private and empty, so no code outside the class can create an instance, and the class is
     * used only through its static members.
     */
    private StormherdFx() {}

    /** Effects spawned by the server. */
    public static final String[] SERVER = {
            BOLT, FORK_HOP, SKY_BOLT, BOLT_HIT, BOLT_BLOCKED, ELMO, ELMO_ROD, ROD_SPENT, LINK,
            LEADER_HANG, DRINK_BOLT, DRINK_DRY, LEAK_ARC, ARC, CHARGED, BITE_IMPACT, RAKE, LASH,
            WING_SLAM, DOWNDRAFT, SLAM, DIVE_IMPACT, CRASH, TOUCHDOWN, TAKEOFF, MELEE_HIT, ROAR,
            PHASE_CAP, BREAK, BREAK_RAIN, BREAK_BODY, HIT, HIT_HEAD, PHASE_OPEN, OPENING
    };

    /** Effects spawned on the client. */
    public static final String[] CLIENT = {
            VEINS, JAWS_BOLT, LEADER, FORK_CRAWL, BEAM_CHARGE, BEAM, BEAM_FLOOR, CALL_CLIMB,
            CALL_UP, LUNGE_CHARGE, CLAW_LIT, TAIL_LIT, TAIL_TRAIL, WING_EDGE, FOREARM_LIT,
            EARTH_BRANCH, EARTH_DISCHARGE, SWEEP_TRACK, DIVE_RING, LAND_SHADOW, GALE, GUST,
            STRIKE_MARK, DRINK, GROUNDED, CAP, RAIN, RAIN_HEAVY, BREW, TEMPEST_CHARGE, CRACKLE,
            STRIKE, CLEAR,
            LUNGE_LANE, RAKE_ZONE, LASH_ZONE, BUFFET_ZONE, SLAM_ZONE, BEAM_SWEEP, WIND_WEDGE
    };
}
