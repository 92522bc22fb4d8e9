/*
 * Supplies what the spirits say, keyed by the same kind strings as SpiritCombatArts. speak()
 * chooses a line by kind and topic, then adds a closing line that depends on bond strength.
 * ability() reuses the art name and description, while reflection() and covenant() return one
 * fixed line per kind.
 */
package dev.evrevik.inkwright.common.resonance;

public final class SpiritDialogue {
    private SpiritDialogue() {
    }

    /**
     * Topics 0 and 1 choose their own lines. Any other value, negatives included, chooses the
     * third line. Unknown kinds get the generic line but still receive the bond suffix.
     */
    public static String speak(String kind, int topic, int bond) {
        String words = switch (kind) {
            case "debt_collector" -> switch (topic) {
                case 0 -> "A debt is a promise with a weight. Keep yours, and I will carry mine.";
                case 1 -> "Give me one target. My hook draws them into your reach; it does not choose your enemies for you.";
                default -> "Your right eye is a doorway, not a throne. Call too greedily and I will collect the difference.";
            };
            case "siege_cantor" -> switch (topic) {
                case 0 -> "Stone remembers the hands that raised it. I will remember how you use the strength I lend.";
                case 1 -> "Three notes follow your aim. Hold a clear line; neither stone nor a friend's body should be pierced for convenience.";
                default -> "A chamber can carry only so much resonance. Listen for the warning before the last note breaks free.";
            };
            case "redactor" -> switch (topic) {
                case 0 -> "You defeated my shape. You have not yet read my whole story. That will take time.";
                case 1 -> "I remove a little certainty from the enemy's strike. My severing art cuts harder and weakens their retaliation.";
                default -> "Power erases the margins first. Leave yourself enough room to remain the author.";
            };
            case "thornbound_duelist" -> switch (topic) {
                case 0 -> "Even a blade needs room to grow. Meet me in battle, then give us both time to recover.";
                case 1 -> "I catch their feet in briar so your next cut can be precise. Reap the foes before you, and the garden returns a little strength for each blade that lands.";
                default -> "Let the garden sleep between storms. At full pressure the thorns will close around your own channel.";
            };
            case "auctioneer" -> switch (topic) {
                case 0 -> "Our first bargain was made beneath a raised weapon. Its value from here is measured in what we do together.";
                case 1 -> "Name a foe and I mark the final bid. Strike the marked bidder with my art and I collect a heavier price.";
                default -> "The eye offers a very fine return. The price rises every time you draw against it. Read the terms.";
            };
            default -> "The spirit listens.";
        };
        // Thresholds are checked from the highest down. 80 or more gives the covenant line, 20 to
        // 79 the weapon line and anything below 20 the fight line. For example, bond 20 and bond
        // 79 both get the weapon line, while 19 gets the fight line.
        return words + (bond >= 80 ? " Our pact is strong enough for the right-eye covenant."
                : bond >= 20 ? " I can now rest within a forged weapon."
                : " Fight beside me before asking me to enter your weapon.");
    }

    /**
     * Joins name and description with a colon, for example "Severance: Cut a target within 18
     * blocks..." for redactor. Unknown kinds join the two fallback strings the same way.
     */
    public static String ability(String kind) {
        return SpiritCombatArts.name(kind) + ": " + SpiritCombatArts.description(kind);
    }

    /**
     * There is no siege_cantor case. That kind, like any unknown kind, gets the default line about
     * the hall and the notes.
     */
    public static String reflection(String kind) {
        return switch (kind) {
            case "debt_collector" -> "You returned with what was owed. More importantly, you returned to the one depending on you. The account is settled.";
            case "redactor" -> "You have seen that changing a battle does not mean erasing everything within it. Leave a margin for what deserves to survive.";
            case "thornbound_duelist" -> "Your last victory was the stroke you did not take. I can stand beside a blade that knows when to become still.";
            case "auctioneer" -> "You chose your price before the first blow, and paid it without changing the terms. That is the difference between a wager and a bargain.";
            default -> "You heard the answer between the notes. I will remember your rhythm when the next battle shakes the hall.";
        };
    }

    /**
     * Uses the same keys as reflection(), so siege_cantor and unknown kinds again share the
     * default line.
     */
    public static String covenant(String kind) {
        return switch (kind) {
            case "debt_collector" -> "This key opens an empty vault. What we place within it will belong to us both. I choose to carry this promise.";
            case "redactor" -> "I have left this page unwritten. Put your hand beside mine. The next account will have two authors.";
            case "thornbound_duelist" -> "I lower my guard before you. No command requires it. Let our blades defend the same garden.";
            case "auctioneer" -> "Set down the first contract. There is a seat beside my dais, if you choose it. From this hour we bargain as partners.";
            default -> "The hall has room for another rhythm. I give you mine freely. Let us answer the coming storm together.";
        };
    }
}
