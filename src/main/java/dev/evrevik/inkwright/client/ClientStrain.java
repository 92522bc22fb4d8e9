/*
 * Holds the last strain value and rung passed to accept, read back by value and rung; clear resets
 * both to zero.
 */
package dev.evrevik.inkwright.client;

/** The local player's strain value and rung, as last received. */
public final class ClientStrain {

    private static float value;
    private static int rung;

    private ClientStrain() {
    }

    public static void accept(float newValue, int newRung) {
        value = newValue;
        rung = newRung;
    }

    public static float value() {
        return value;
    }

    public static int rung() {
        return rung;
    }

    public static void clear() {
        value = 0.0f;
        rung = 0;
    }
}
