/*
 * Builds the timing, reach, arc, damage factor and posture of one attack from a weapon kind, a
 * combo step and a heavy flag. The kind sets the base values, then a heavy attack or the third
 * light step scales them, and the clip name joins the kind id with the attack label.
 */
package dev.evrevik.inkwright.common.forge;

public final class WeaponMoves {
    private WeaponMoves() {}

    public record Move(String clip, int contact, int duration, double reach, double arc, float damage, float posture, boolean heavy, int step) {}

    public static Move attack(ForgedWeaponKind kind, int step, boolean heavy) {
        int contact = switch (kind) { case DAGGER, WAND, BOW -> 4; case SWORD -> 6; case SPEAR -> 7; case HAMMER -> 12; case AXE -> 9; default -> 8; };
        int duration = switch (kind) { case DAGGER -> 10; case SWORD -> 16; case SPEAR -> 18; case HAMMER -> 30; case AXE -> 24; case WAND, BOW -> 12; default -> 20; };
        double reach = kind == ForgedWeaponKind.SPEAR ? 4.4 : kind == ForgedWeaponKind.DAGGER ? 2.8 : 3.3;
        double arc = kind == ForgedWeaponKind.SPEAR || kind == ForgedWeaponKind.DAGGER ? 38 : kind == ForgedWeaponKind.HAMMER ? 100 : 80;
        float posture = kind == ForgedWeaponKind.HAMMER ? 30 : kind == ForgedWeaponKind.AXE ? 25 : kind == ForgedWeaponKind.DAGGER ? 10 : 17;
        // Wraps any step into 0..2, so -1 becomes 2 and 4 becomes 1.
        step = Math.floorMod(step, 3);
        if (heavy) {
            contact += kind == ForgedWeaponKind.HAMMER ? 8 : 6;
            duration += 12;
            posture *= 1.9f;
            arc = kind == ForgedWeaponKind.HAMMER ? 135 : arc;
        } else if (step == 2) {
            // Example: a SWORD light third step ends with contact 8, duration 19, posture 22.95
            // and damage factor 1.15.
            contact += 2;
            duration += 3;
            posture *= 1.35f;
        }
        return new Move(kind.id() + "_" + (heavy ? "heavy" : "light_" + (step + 1)), contact, duration, reach, arc,
                heavy ? 1.65f : step == 2 ? 1.15f : 1f, posture, heavy, step);
    }
}
