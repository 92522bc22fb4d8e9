package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

/** Registers the Player Animator layers; only called once Player Animator is known to be loaded. */
final class PlayerAnimatorSeam {

    /** The drawing layer sits above the stance and forged-weapon layers. */
    private static final int PRIORITY = 1000;
    /**
     * Stance sits just below drawing; the forged-weapon layer at 980 is the lowest of the three.
     */
    private static final int STANCE_PRIORITY = 990;

    private PlayerAnimatorSeam() {}

    static void register() {
        // Runs once per player, so each player gets its own pose instances and their per-tick
        // state.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, state) -> {
            state.addAnimLayer(PRIORITY, new DrawingPose(player));
            state.addAnimLayer(STANCE_PRIORITY, new StancePose(player));
            state.addAnimLayer(980, new ForgedWeaponPose(player));
        });
    }
}
