/*
 * Loads the shared GeckoLib clip set for forged weapons, checks that it is complete, and samples
 * clips into Frame poses by running GeckoLib's own animation processor over a skeleton of bare
 * bones. The clips are parsed into one static BakedAnimations, either from a ResourceManager
 * through reload or lazily from the classpath on first use, and load validates everything before
 * publishing it. Each Playback owns a separate rig instance holding eight bones named after
 * CHANNELS and its own processor, and that rig answers GeckoLib's model callbacks with its
 * skeleton and the shared clips. Playback.at clamps and advances its clock, ticks the processor,
 * then reads every bone back as a Pose.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;
import dev.evrevik.inkwright.common.forge.WeaponMoves;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreBakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.util.JsonUtil;

/**
 * The shipped GeckoLib clip read back through its real parser into named pivots.
 */
public final class WeaponAnimationRig implements CoreGeoModel<WeaponAnimationRig.Playback> {

    public static final ResourceLocation RESOURCE = new ResourceLocation("inkwright", "animations/forged_weapons.animation.json");

    /** One sampled clip frame in visual units, with the bow drawback as its own value. */
    public record Frame(WeaponMotion.Pose hand, WeaponMotion.Pose mainArm, WeaponMotion.Pose supportArm,
                        WeaponMotion.Pose torso, float bowFlex, WeaponMotion.Pose mainLeg,
                        WeaponMotion.Pose supportLeg, WeaponMotion.Pose head) {

        /**
         * Form for frames without head motion; the head defaults to WeaponMotion.REST.
         */
        public Frame(WeaponMotion.Pose hand, WeaponMotion.Pose mainArm, WeaponMotion.Pose supportArm,
                     WeaponMotion.Pose torso, float bowFlex, WeaponMotion.Pose mainLeg, WeaponMotion.Pose supportLeg) {
            this(hand, mainArm, supportArm, torso, bowFlex, mainLeg, supportLeg, WeaponMotion.REST);
        }

        /**
         * Upper-body form; both legs and the head default to WeaponMotion.REST.
         */
        public Frame(WeaponMotion.Pose hand, WeaponMotion.Pose mainArm, WeaponMotion.Pose supportArm,
                     WeaponMotion.Pose torso, float bowFlex) {
            this(hand, mainArm, supportArm, torso, bowFlex, WeaponMotion.REST, WeaponMotion.REST);
        }

        public static final Frame REST = new Frame(WeaponMotion.REST, WeaponMotion.REST, WeaponMotion.REST,
                WeaponMotion.REST, 0f);
    }

    // The clips are shared; each playback owns its own skeleton and processor.
    private static final String[] CHANNELS = {"hand", "main_arm", "support_arm", "torso",
            "bow_flex", "main_leg", "support_leg", "head"};
    /**
     * Volatile so a set published by load on one thread is seen by readers on others without
     * locking.
     */
    private static volatile BakedAnimations animations;

    /**
     * The baked model below and the processor work on these same GeoBone instances, so what a tick
     * writes is what pose reads back.
     */
    private final List<GeoBone> bones = new ArrayList<>();
    private final AnimationProcessor<Playback> processor = new AnimationProcessor<>(this);
    private final CoreBakedGeoModel model = new CoreBakedGeoModel() {

        @Override
        public List<GeoBone> getBones() {
            return bones;
        }

        @Override
        public Optional<GeoBone> getBone(String name) {
            // Linear scan by name over the eight bones; an unknown name yields an empty Optional.
            return bones.stream().filter(bone -> bone.getName().equals(name)).findFirst();
        }
    };

    /**
     * One bone per channel, in CHANNELS order, each registered with this rig's own processor so
     * ticks on one Playback never touch another's bones.
     */
    private WeaponAnimationRig() {
        for (String channel : CHANNELS) {
            GeoBone bone = new GeoBone(null, channel, false, 0.0, true, false);
            bones.add(bone);
            processor.registerGeoBone(bone);
        }
    }

    public static void reload(ResourceManager resources) {
        // Any IOException from opening or reading is rethrown unchecked, so a broken resource
        // aborts the reload instead of leaving it half done.
        try (Reader reader = resources.m_215597_(RESOURCE)) {
            load(reader);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load forged weapon animation rig", exception);
        }
    }

    public static synchronized void load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // Only the "animations" member is parsed, through GeckoLib's own Gson setup, so clips are
        // read exactly as GeckoLib reads them.
        BakedAnimations parsed = JsonUtil.GEO_GSON.fromJson(root.get("animations"), BakedAnimations.class);
        for (ForgedWeaponKind kind : ForgedWeaponKind.values()) {
            Animation clip = parsed.getAnimation(kind.id());
            if (clip == null || clip.boneAnimations().length != 4) {
                throw new IllegalStateException("Incomplete GeckoLib weapon clip: " + kind);
            }
        }
        for (ForgedWeaponKind kind : ForgedWeaponKind.values()) {
            for (int i = 0; i < 4; i++) {
                // Slots 0 to 2 check attack(kind, i, false); slot 3 reuses index 0 with the flag
                // set, so i = 3 checks attack(kind, 0, true). Each such clip must animate seven
                // bones and run within 0.001 of the move's duration, keeping WeaponMoves timing
                // and the JSON aligned.
                WeaponMoves.Move move = WeaponMoves.attack(kind, i == 3 ? 0 : i, i == 3);
                Animation clip = parsed.getAnimation(move.clip());
                if (clip == null || clip.boneAnimations().length != 7
                        || Math.abs(clip.length() - move.duration()) > 0.001) {
                    throw new IllegalStateException("Missing or mistimed combat clip: " + move.clip());
                }
            }
            // A kind with id "x" needs both "x_guard" and "x_guard_exit".
            for (String guard : new String[]{"_guard", "_guard_exit"}) {
                if (parsed.getAnimation(kind.id() + guard) == null) {
                    throw new IllegalStateException("Missing guard clip: " + kind);
                }
            }
        }
        if (parsed.getAnimation("bow_draw") == null) {
            throw new IllegalStateException("Missing bow draw clip");
        }
        // Assigned only after every check passes, so a failed load leaves the previous clip set in
        // place.
        animations = parsed;
    }

    private static BakedAnimations clips() {
        // Fallback when no reload has run: the same JSON is read from the classpath and goes
        // through the same validating load.
        if (animations == null) {
            try (InputStream stream = WeaponAnimationRig.class
                    .getResourceAsStream("/assets/inkwright/" + RESOURCE.m_135815_())) {
                if (stream == null) {
                    throw new IllegalStateException("Missing weapon animation resource");
                }
                load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return animations;
    }

    /**
     * Each call builds a fresh Playback with its own rig, skeleton and processor; only the parsed
     * clips are shared.
     */
    public static Playback play(String clip) {
        return new Playback(clip);
    }

    /**
     * One-shot: a new Playback per call, so nothing carries over between calls; stepping forward
     * through a clip is cheaper with one kept Playback and repeated at calls.
     */
    public static Frame sample(String clip, double tick) {
        return play(clip).at(tick);
    }

    public static double duration(String clip) {
        return clips().getAnimation(clip).length();
    }

    @Override
    public CoreBakedGeoModel getBakedGeoModel(String location) {
        return model;
    }

    @Override
    public AnimationProcessor<Playback> getAnimationProcessor() {
        return processor;
    }

    @Override
    public Animation getAnimation(Playback animatable, String name) {
        return clips().getAnimation(name);
    }

    @Override
    public void handleAnimations(Playback animatable, long instanceId, AnimationState<Playback> state) {
        // The processor reads the clip time from the playback's time field, which tick sets just
        // before calling here.
        processor.tickAnimation(animatable, this, animatable.manager, animatable.time, state, true);
    }

    private WeaponMotion.Pose pose(String name) {
        CoreGeoBone bone = processor.getBone(name);
        // Positions are divided by 16 and rotations converted from radians to degrees, giving the
        // units Frame carries.
        return new WeaponMotion.Pose(bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f,
                (float) Math.toDegrees(bone.getRotX()), (float) Math.toDegrees(bone.getRotY()),
                (float) Math.toDegrees(bone.getRotZ()));
    }

    /** One game-time cursor. Monotonic lookups advance the same cache; a backward seek creates an
     * independent clock instead of rewriting the renderer's live one. */
    public static final class Playback implements GeoAnimatable {

        private final String clip;
        private final WeaponAnimationRig rig = new WeaponAnimationRig();
        private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);
        private final AnimatableManager<Playback> manager;
        private double time;
        /**
         * Starts at -1, below any clamped time, so the first at call, even at 0, ticks instead of
         * returning the REST placeholder.
         */
        private double lastTime = -1;
        private Frame lastFrame = Frame.REST;

        private Playback(String clip) {
            this.clip = clip;
            // The clip is checked before any GeckoLib state is built, so an unknown name fails
            // here with IllegalArgumentException.
            if (clips().getAnimation(clip) == null) {
                throw new IllegalArgumentException("Unknown weapon clip " + clip);
            }
            manager = cache.getManagerForId(0);
            tick(0);
            tick(0);
        }

        private void tick(double newTime) {
            time = newTime;
            // The partial tick is the fractional part of the time, so 12.75 gives 0.75; instance
            // id 0 matches the manager taken in the constructor.
            rig.handleAnimations(this, 0, new AnimationState<>(this, 0, 0, (float) (newTime % 1.0), false));
        }

        public Frame at(double newTime) {
            // Clamps into the clip: with a clip of length 20, at(25) samples 20 and at(-3) samples
            // 0.
            newTime = Math.max(0, Math.min(duration(clip), newTime));
            if (newTime == lastTime) {
                return lastFrame;
            }
            // A backward seek goes to sample, which builds a separate Playback, so this cursor's
            // time and cached frame stay where they were.
            if (newTime < lastTime) {
                return sample(clip, newTime);
            }
            tick(newTime);
            lastTime = newTime;
            // Bow flex keeps only the x position of its bone, already scaled by pose.
            return lastFrame = new Frame(
                    rig.pose("hand"), rig.pose("main_arm"), rig.pose("support_arm"), rig.pose("torso"),
                    rig.pose("bow_flex").x(), rig.pose("main_leg"), rig.pose("support_leg"), rig.pose("head"));
        }

        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // The clip plays once and holds its last keyframe, so times at the end keep the final
            // pose; a transition length of 0 applies it with no blend.
            RawAnimation animation = RawAnimation.begin().thenPlayAndHold(clip);
            controllers.add(new AnimationController<>(this, "forged_weapon", 0,
                    state -> state.setAndContinue(animation)));
        }

        @Override public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }
        /**
         * The processor's clock: the value tick last stored.
         */
        @Override public double getTick(Object object) {
            return time;
        }
        @Override public double getBoneResetTime() {
            return 0;
        }
    }

}
