// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.TutorialSteps: only what Inkwright uses; not the real class.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT,
    FIND_TREE,
    PUNCH_TREE,
    OPEN_INVENTORY,
    CRAFT_PLANKS,
    NONE
}
