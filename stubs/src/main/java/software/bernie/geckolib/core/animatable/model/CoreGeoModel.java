// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreGeoModel: only what Inkwright uses; not the real class.
package software.bernie.geckolib.core.animatable.model;

import java.util.Optional;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public interface CoreGeoModel<E extends GeoAnimatable> {
    CoreBakedGeoModel getBakedGeoModel(String location);

    default Optional<? extends CoreGeoBone> getBone(String name) {
        return Optional.ofNullable(getAnimationProcessor().getBone(name));
    }

    AnimationProcessor<E> getAnimationProcessor();

    Animation getAnimation(E animatable, String name);

    /**
     * Passes the raw getTick value straight to tickAnimation, skipping the tick bookkeeping
     * GeckoLib's own GeoModel does first (first-tick time, last update time, pause handling).
     */
    default void handleAnimations(E animatable, long instanceId, AnimationState<E> state) {
        AnimatableManager<E> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        getAnimationProcessor().tickAnimation(animatable, this, manager, animatable.getTick(animatable), state, false);
    }
}
