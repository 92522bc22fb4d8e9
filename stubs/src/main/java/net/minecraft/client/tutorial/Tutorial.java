// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.Tutorial: only what Inkwright uses; not the real class.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void m_120588_(TutorialSteps step) {
        this.step = step;
    }

    public TutorialSteps step() {
        return step;
    }
}
