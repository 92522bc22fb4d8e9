// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationController: only what Inkwright uses; not the real class. Plays its raw animation's stages from the tick it was set, posing the processor's bones (no transitions).
package software.bernie.geckolib.core.animation;

import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    /**
     * The stub stores transitionLength, but process never reads it, so a new animation starts at
     * its first frame at once. GeckoLib's controller instead blends into the new animation over
     * this many ticks.
     */
    protected int transitionLength;
    @Nullable
    protected RawAnimation currentRawAnimation;
    @Nullable
    private RawAnimation playing;
    private double startTick = Double.NaN;
    @Nullable
    private Animation currentAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentRawAnimation = animation;
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    @Nullable
    public Animation getCurrentAnimation() {
        return currentAnimation;
    }

    public void forceAnimationReset() {
        playing = null;
    }

    /** Runs the state handler, then poses the bones for the given tick. */
    public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones, double tick, boolean crashWhenCantFindBone) {
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP || currentRawAnimation == null || currentRawAnimation.getAnimationStages().isEmpty()) {
            playing = null;
            currentAnimation = null;
            return;
        }
        if (!Objects.equals(playing, currentRawAnimation)) {
            playing = currentRawAnimation;
            startTick = tick;
        }
        double elapsed = Math.max(0, tick - startTick);
        Animation animation = null;
        double at = 0;
        var stages = playing.getAnimationStages();
        for (int i = 0; i < stages.size(); i++) {
            RawAnimation.Stage stage = stages.get(i);
            Animation clip = model.getAnimation(animatable, stage.animationName());
            if (clip == null) {
                if (crashWhenCantFindBone) throw new IllegalStateException("Unknown animation " + stage.animationName());
                return;
            }
            double length = clip.length() * stage.playCount();
            boolean last = i == stages.size() - 1;
            // Only the stage's loop type decides playback here, and the clip's own loop setting
            // read from JSON is not consulted. In GeckoLib, a stage added by thenPlay uses a
            // default loop type that follows the clip's setting.
            if (stage.loopType() == Animation.LoopType.LOOP) {
                animation = clip;
                at = clip.length() > 0 ? elapsed % clip.length() : 0;
                break;
            }
            if (elapsed <= length || last) {
                animation = clip;
                if (elapsed > length && stage.loopType() == Animation.LoopType.PLAY_ONCE) {
                    currentAnimation = null;
                    return;
                }
                double within = Math.min(elapsed, length);
                at = clip.length() > 0 && within < length ? within % clip.length() : Math.min(within, clip.length());
                break;
            }
            elapsed -= length;
        }
        currentAnimation = animation;
        if (animation == null) return;
        for (BoneAnimation boneAnimation : animation.boneAnimations()) {
            CoreGeoBone bone = bones.get(boneAnimation.boneName());
            if (bone == null) {
                if (crashWhenCantFindBone) throw new IllegalStateException("Unknown bone " + boneAnimation.boneName());
                continue;
            }
            // Channels come from KeyframeStack.sample, which blends keyframes only in straight
            // lines. GeckoLib also applies each keyframe's easing.
            double[] rotation = boneAnimation.rotationKeyFrames().sample(at);
            if (rotation != null) {
                bone.setRotX((float) rotation[0]);
                bone.setRotY((float) rotation[1]);
                bone.setRotZ((float) rotation[2]);
            }
            double[] position = boneAnimation.positionKeyFrames().sample(at);
            if (position != null) {
                bone.setPosX((float) position[0]);
                bone.setPosY((float) position[1]);
                bone.setPosZ((float) position[2]);
            }
            double[] scale = boneAnimation.scaleKeyFrames().sample(at);
            if (scale != null) {
                bone.setScaleX((float) scale[0]);
                bone.setScaleY((float) scale[1]);
                bone.setScaleZ((float) scale[2]);
            }
        }
    }
}
