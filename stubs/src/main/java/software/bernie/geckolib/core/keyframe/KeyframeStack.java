// Stand-in for GeckoLib's software.bernie.geckolib.core.keyframe.KeyframeStack: only what Inkwright uses; not the real class. The keyframes of one channel (x, y, z), sampled by linear interpolation.
package software.bernie.geckolib.core.keyframe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KeyframeStack {
    /** One keyframe at a tick: the value reached coming in (pre) and the value leaving (post). */
    public record Keyframe(double tick, double[] pre, double[] post) {
    }

    private final List<Keyframe> keyframes;

    public KeyframeStack(List<Keyframe> keyframes) {
        List<Keyframe> sorted = new ArrayList<>(keyframes);
        sorted.sort(Comparator.comparingDouble(Keyframe::tick));
        this.keyframes = List.copyOf(sorted);
    }

    public static KeyframeStack empty() {
        return new KeyframeStack(List.of());
    }

    public boolean isEmpty() {
        return keyframes.isEmpty();
    }

    public List<Keyframe> keyframes() {
        return keyframes;
    }

    public double lastTick() {
        return keyframes.isEmpty() ? 0 : keyframes.get(keyframes.size() - 1).tick();
    }

    /** The channel value at a tick; null when the channel has no keyframes. */
    public double[] sample(double tick) {
        if (keyframes.isEmpty()) return null;
        Keyframe first = keyframes.get(0);
        if (tick <= first.tick()) return tick < first.tick() ? first.pre().clone() : first.post().clone();
        for (int i = 1; i < keyframes.size(); i++) {
            Keyframe from = keyframes.get(i - 1);
            Keyframe to = keyframes.get(i);
            if (tick <= to.tick()) {
                double span = to.tick() - from.tick();
                double t = span <= 0 ? 1 : (tick - from.tick()) / span;
                double[] out = new double[3];
                for (int c = 0; c < 3; c++) out[c] = from.post()[c] + (to.pre()[c] - from.post()[c]) * t;
                return out;
            }
        }
        return keyframes.get(keyframes.size() - 1).post().clone();
    }
}
