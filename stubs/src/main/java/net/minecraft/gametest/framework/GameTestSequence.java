// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestSequence: only what Inkwright uses; not the real class.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run after waits, counted in ticks; the host drives it with {@link #tick}. */
public class GameTestSequence {
    private record Step(int atTick, Runnable action) {
    }

    private final List<Step> steps = new ArrayList<>();
    private int plannedTicks;
    private int ticks;

    /** thenIdle(ticks) */
    public GameTestSequence m_177544_(int idleTicks) {
        plannedTicks += idleTicks;
        return this;
    }

    /** thenExecute(action) */
    public GameTestSequence m_177562_(Runnable action) {
        steps.add(new Step(plannedTicks, action));
        return this;
    }

    /** Host-internal: one tick passes; runs the steps now due. False when every step has run. */
    public boolean tick() {
        ticks++;
        while (!steps.isEmpty() && steps.get(0).atTick() <= ticks) steps.remove(0).action().run();
        return !steps.isEmpty();
    }
}
