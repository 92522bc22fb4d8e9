package dev.evrevik.inkwright.client.anim;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Entry point for the optional body-animation layers; without Player Animator it only logs and
 * returns.
 */
public final class CasterAnimator {

    private static final String PLAYER_ANIMATOR = "playeranimator";
    private static final Logger LOGGER = LogUtils.getLogger();

    private CasterAnimator() {}

    /** Construct the animation seam only if (and when) Player Animator is present. */
    public static void init() {
        // Player Animator is optional; without it the body pose layers are simply not registered.
        if (!ModList.get().isLoaded(PLAYER_ANIMATOR)) {
            LOGGER.info("Player Animator is not installed, so third-person drawing and forged-weapon body poses are disabled. Install player-animation-lib beside Inkwright for these body animations. First-person GeckoLib weapon motion remains active.");
            return;
        }
        // Reached only when the check passes; this class refers to no Player Animator type itself,
        // only the seam does.
        PlayerAnimatorSeam.register();
        LOGGER.info("Player Animator found. Drawing, stance and GeckoLib-authored weapon body poses enabled.");
    }
}
