// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.AnimationStack: only what Inkwright uses; not the real class. Layers sorted by priority; a part's transform passes through every active layer, lowest priority first.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(l -> l.animation() == layer);
    }

    public boolean removeLayer(int priority) {
        return layers.removeIf(l -> l.priority() == priority);
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) return true;
        }
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : List.copyOf(layers)) {
            if (layer.animation().isActive()) layer.animation().tick();
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : List.copyOf(layers)) {
            if (layer.animation().isActive()) layer.animation().setupAnim(tickDelta);
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer layer : List.copyOf(layers)) {
            if (layer.animation().isActive()) value = layer.animation().get3DTransform(modelName, type, tickDelta, value);
        }
        return value;
    }
}
