/*
 * Lists the fight's moves, each with an animation clip, a length in ticks and the tick it lands,
 * where -1 means it never strikes. The predicates test a move's running age against these fixed
 * windows.
 */
package dev.evrevik.inkwright.common.entity;

/** Moves of the Auctioneer fight: animation clip, duration and impact tick. */
public enum AuctioneerMove {
    ARISE("Arise", 38, -1),
    PUNCH("Boxing_Guard_Prep_Straight_Punch", 81, 40),
    ELBOW("Elbow_Strike", 51, 25),
    SLASH("Charged_Slash", 46, 29),
    SPIN("Axe_Spin_Attack", 52, 18),
    SLAM("Charged_Ground_Slam", 62, 40),
    CAST("Charged_Spell_Cast", 55, 42),
    KICK("Flying_Fist_Kick", 95, 61),
    BLOCK("Block1", 71, -1),
    TAUNT("Chest_Pound_Taunt", 98, 65),
    TURN("Run_Sharp_Turn_Right", 25, -1);

    public final String clip;
    public final int duration;
    public final int impact;

    AuctioneerMove(String clip, int duration, int impact) {
        this.clip = clip;
        this.duration = duration;
        this.impact = impact;
    }

    public boolean strikesAt(int age) {
        return impact >= 0 && age == impact;
    }

    public boolean guardsAt(int age) {
        // BLOCK guards ages 8–48 of its 71 ticks.
        return this == BLOCK && age >= 8 && age <= 48;
    }

    public boolean lungesAt(int age) {
        return this == KICK && age >= 46 && age <= 60;
    }
}
