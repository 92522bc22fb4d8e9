// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: only what Inkwright uses; not the real class. A named bone holding rotation (radians), position and scale.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    @Nullable
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final Boolean dontRender;
    private final Boolean reset;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float[] initial = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    public GeoBone(@Nullable GeoBone parent, String name, Boolean mirror, @Nullable Double inflate, @Nullable Boolean dontRender, @Nullable Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender;
        this.reset = reset;
        // The stub links each new bone into its parent's child list here. GeckoLib's constructor
        // does not, because its model baking adds children itself, so code that also adds the bone
        // would list it twice.
        if (parent != null) parent.children.add(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Nullable
    public GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    @Override public float getRotX() { return rotX; }
    @Override public float getRotY() { return rotY; }
    @Override public float getRotZ() { return rotZ; }
    @Override public float getPosX() { return posX; }
    @Override public float getPosY() { return posY; }
    @Override public float getPosZ() { return posZ; }
    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }
    @Override public void setRotX(float value) { rotX = value; }
    @Override public void setRotY(float value) { rotY = value; }
    @Override public void setRotZ(float value) { rotZ = value; }
    @Override public void setPosX(float value) { posX = value; }
    @Override public void setPosY(float value) { posY = value; }
    @Override public void setPosZ(float value) { posZ = value; }
    @Override public void setScaleX(float value) { scaleX = value; }
    @Override public void setScaleY(float value) { scaleY = value; }
    @Override public void setScaleZ(float value) { scaleZ = value; }

    @Override
    public void saveInitialSnapshot() {
        initial = new float[]{rotX, rotY, rotZ, posX, posY, posZ, scaleX, scaleY, scaleZ};
    }

    @Override
    public void resetToInitialSnapshot() {
        rotX = initial[0]; rotY = initial[1]; rotZ = initial[2];
        posX = initial[3]; posY = initial[4]; posZ = initial[5];
        scaleX = initial[6]; scaleY = initial[7]; scaleZ = initial[8];
    }
}
