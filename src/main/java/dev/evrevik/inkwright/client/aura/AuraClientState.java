/*
 * Hands each aura query straight to ClientAura and returns its answer unchanged, adding no state
 * or logic of its own.
 */
package dev.evrevik.inkwright.client.aura;

import dev.evrevik.inkwright.client.ClientAura;

/** Static forwarders to the client's aura state in {@link ClientAura}. */
public final class AuraClientState {
    /**
     * The private constructor keeps other classes from instantiating this holder of static
     * methods.
     */
    private AuraClientState() {}

    public static boolean senses() { return ClientAura.senses(); }
    public static double senseReach() { return ClientAura.senseReach(); }
    public static float senseStrength() { return ClientAura.senseStrength(); }
    public static boolean spearOut() { return ClientAura.spearOut(); }
    public static int armourStage() { return ClientAura.armourStage(); }
}
