package dev.evrevik.inkwright.common.flesh;

/** Tracks the current clip, the one it replaced, and when each began, for crossfading. */
public final class FleshAnimator {

    private String current;
    private String previous;
    private float currentStart;
    private float previousStart;

    /** @param initialClip the clip played before the first change; it starts at mix 1 */
    public FleshAnimator(String initialClip) {
        current = initialClip;
    }

    /** Drive toward a clip. A change starts a crossfade; the same clip again is a no-op and
     * its timer keeps running. */
    public void drive(String desired, float now) {
        if (desired.equals(current)) {
            return;
        }
        // The outgoing clip keeps its own start, so previousTime keeps running on its timeline
        // through the fade. A change made mid-fade drops the older outgoing clip and restarts the
        // fade from now.
        previous = current;
        previousStart = currentStart;
        current = desired;
        currentStart = now;
    }

    public String current() { return current; }
    public String previous() { return previous; }

    /** Ticks since {@link #current()} began. May be zero or negative. */
    public float currentTime(float now) { return now - currentStart; }

    public float previousTime(float now) { return now - previousStart; }

    /** Crossfade weight in [0, 1], or 1 once the fade is past. */
    public float mix(float now) {
        if (previous == null) {
            return 1.0f;
        }
        // For example, a change at tick 100 gives a mix of 0.5 at tick 102. The fade ends only
        // when this method is called at or past the fade length, and only that call clears
        // previous().
        float mix = (now - currentStart) / FleshMesh.CROSSFADE_TICKS;
        if (mix >= 1.0f) {
            // fade finished: forget the outgoing clip
            previous = null;
            return 1.0f;
        }
        return Math.max(mix, 0.0f);
    }
}
