// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.RawAnimation: only what Inkwright uses; not the real class. A queue of clip names with how each plays.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RawAnimation {
    public record Stage(String animationName, Animation.LoopType loopType, int playCount) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        // thenPlay fixes the stage to PLAY_ONCE. GeckoLib's thenPlay uses its default loop type,
        // which defers to the clip's own loop setting.
        return then(animationName, Animation.LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, Animation.LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation thenPlayXTimes(String animationName, int times) {
        // Adds a single stage with a play count of at least 1. GeckoLib adds the name as that many
        // separate stages, so there a count of 0 adds nothing, while here it still plays once.
        stages.add(new Stage(animationName, Animation.LoopType.PLAY_ONCE, Math.max(1, times)));
        return this;
    }

    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        stages.add(new Stage(animationName, loopType, 1));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stages);
    }
}
