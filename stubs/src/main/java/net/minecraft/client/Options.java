// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: only what Inkwright uses; not the real class. Holds the settings and the vanilla key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Keeps the vanilla key mappings and option defaults as plain fields and reads or writes no
 * options file, unlike Minecraft's Options, which loads saved settings when it is constructed.
 */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MISC = "key.categories.misc";

    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, MOVEMENT);
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, MOVEMENT);
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVEMENT);
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, INVENTORY);
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, INVENTORY);
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, INVENTORY);
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, MISC);
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", 294, MISC);

    public boolean f_92062_;
    public boolean f_92126_ = true;

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("bobView", true);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("screenEffectScale", 1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>("gamma", 0.5);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);

    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Takes no arguments, unlike Minecraft's constructor, which is given the game and its
     * directory.
     */
    public Options() {
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    public OptionInstance<Double> m_231925_() {
        return screenEffectScale;
    }

    public OptionInstance<Double> m_231927_() {
        return gamma;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    public OptionInstance<Integer> m_232001_() {
        return simulationDistance;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
