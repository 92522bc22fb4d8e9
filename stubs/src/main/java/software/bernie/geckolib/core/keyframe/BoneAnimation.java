// Stand-in for GeckoLib's software.bernie.geckolib.core.keyframe.BoneAnimation: only what Inkwright uses; not the real class. Rotation keyframes are in radians, position in model pixels, scale as factors.
package software.bernie.geckolib.core.keyframe;

public record BoneAnimation(String boneName, KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames, KeyframeStack scaleKeyFrames) {
}
