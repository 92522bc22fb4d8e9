// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationProcessor: only what Inkwright uses; not the real class. Keeps the registered bones and, each tick, resets them to rest and lets every controller pose them.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();
    private final CoreGeoModel<T> model;

    public AnimationProcessor(CoreGeoModel<T> model) {
        this.model = model;
    }

    /**
     * Only the bone passed in is registered. GeckoLib's registerGeoBone also registers each of the
     * bone's child bones, recursively.
     */
    public void registerGeoBone(CoreGeoBone bone) {
        bone.saveInitialSnapshot();
        bones.put(bone.getName(), bone);
    }

    @Nullable
    public CoreGeoBone getBone(String name) {
        return bones.get(name);
    }

    public Collection<CoreGeoBone> getRegisteredBones() {
        return bones.values();
    }

    public void tickAnimation(T animatable, CoreGeoModel<T> model, AnimatableManager<T> manager, double animTime,
                              AnimationState<T> state, boolean crashWhenCantFindBone) {
        // Every registered bone snaps straight back to its rest pose on each tick, and
        // getBoneResetTime is not read. GeckoLib instead eases bones that no controller animates
        // back to rest over the animatable's bone reset time.
        for (CoreGeoBone bone : bones.values()) bone.resetToInitialSnapshot();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(model, state, bones, animTime, crashWhenCantFindBone);
        }
    }
}
