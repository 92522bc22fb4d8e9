// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimatableManager: only what Inkwright uses; not the real class. Holds the controllers the animatable registers.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    /**
     * Only collects the controllers the animatable registers. GeckoLib's manager also tracks
     * first-tick and last-update times and extra data, and this stub has no fields for them.
     */
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    @SuppressWarnings("unchecked")
    void addController(AnimationController<?> controller) {
        controllers.put(controller.getName(), (AnimationController<T>) controller);
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) manager.addController(controller);
            return this;
        }
    }
}
