// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreGeoBone: only what Inkwright uses; not the real class.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();

    float getRotX();

    float getRotY();

    float getRotZ();

    float getPosX();

    float getPosY();

    float getPosZ();

    float getScaleX();

    float getScaleY();

    float getScaleZ();

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    void setPosX(float value);

    void setPosY(float value);

    void setPosZ(float value);

    void setScaleX(float value);

    void setScaleY(float value);

    void setScaleZ(float value);

    /** Stores the current rotation, position and scale as the rest pose. */
    void saveInitialSnapshot();

    /** Puts the bone back to its rest pose. */
    void resetToInitialSnapshot();
}
