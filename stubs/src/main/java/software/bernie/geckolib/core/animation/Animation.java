// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.Animation: only what Inkwright uses; not the real class. A baked clip; length in ticks.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.BoneAnimation;

public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
    public enum LoopType {
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
