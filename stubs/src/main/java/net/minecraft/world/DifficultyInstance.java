// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: only what Inkwright uses; not the real class.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = base == Difficulty.PEACEFUL ? 0.0F : base.ordinal() * 0.75F;
    }
}
