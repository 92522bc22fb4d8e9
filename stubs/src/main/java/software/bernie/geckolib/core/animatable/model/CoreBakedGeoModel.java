// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreBakedGeoModel: only what Inkwright uses; not the real class.
package software.bernie.geckolib.core.animatable.model;

import java.util.List;
import java.util.Optional;

public interface CoreBakedGeoModel {
    List<? extends CoreGeoBone> getBones();

    default Optional<? extends CoreGeoBone> getBone(String name) {
        for (CoreGeoBone bone : getBones()) {
            if (bone.getName().equals(name)) return Optional.of(bone);
        }
        return Optional.empty();
    }
}
