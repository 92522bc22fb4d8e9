/*
 * Runs a client-side inspector screen, opened by the "inkanimation" client command, that renders a
 * throwaway remote player performing each weapon action clip or a sword-soaring flight. The
 * constructor builds the preview player and attaches a Player Animator layer that reads this
 * screen's flight fields. equip() rebuilds the actor's gear and seeds the WeaponMotion preview for
 * the current clip. Each render frame advances `time` from wall-clock nanoseconds, derives the
 * flight or clip pose from it, pins the actor's orientation, and draws the model, timeline and
 * labels. Buttons and input handlers only change fields, then rebuild the widgets so the labels
 * match the new state.
 */
package dev.evrevik.inkwright.client.diagnostics;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.evrevik.inkwright.client.anim.SoaringPose;
import dev.evrevik.inkwright.client.anim.SoaringRoot;
import dev.evrevik.inkwright.client.render.AuraSwordMesh;
import dev.evrevik.inkwright.client.render.rig.WeaponAnimationRig;
import dev.evrevik.inkwright.client.render.rig.WeaponMotion;
import dev.evrevik.inkwright.client.screen.WroughtUi;
import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;
import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.forge.WeaponMoves;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/** Exact player-render Inspector for every Weapon Action. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class PlayerAnimationWorkshop extends Screen {
    /**
     * Inner, non-static class, so it reads the screen's `left` and `slim` fields on every call;
     * flipping either takes effect without re-equipping. Its texture lookup delegates to the local
     * player's, and the three boolean overrides always return false.
     */
    private final class PreviewPlayer extends RemotePlayer {
        PreviewPlayer() {
            // A random UUID gives each preview its own profile. This needs a loaded level, which
            // the workshop constructor checks before creating the actor.
            super(Minecraft.m_91087_().f_91073_, new GameProfile(UUID.randomUUID(), "Animation preview"));
        }

        @Override public HumanoidArm m_5737_() {
            return left ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        }

        @Override public String m_108564_() { return slim ? "slim" : "default"; }
        @Override public ResourceLocation m_108560_() { return Minecraft.m_91087_().f_91074_.m_108560_(); }
        @Override public boolean m_5833_() { return false; }
        @Override public boolean m_6052_() { return false; }
        @Override public boolean m_20151_() { return false; }
    }

    private final PreviewPlayer actor;
    private ForgedWeaponKind kind = ForgedWeaponKind.SWORD;
    /**
     * Index into clips(). Values 0 to 3 are the attack clips that have a contact tick: 0 to 2 are
     * the light attacks and 3 is the heavy attack.
     */
    private int clipIndex;
    private int viewIndex;
    /**
     * 0 is standing, 1 is walking and 2 is crouching, matching the button labels and the
     * render-time posture setup.
     */
    private int posture;
    private boolean soaring;
    /**
     * Flight fields are rewritten each soaring frame and read by the animation layer installed in
     * the constructor.
     */
    private float flightPartial;
    private float flightBank;
    private float flightPitch;
    private SoaringPose previewFlight = new SoaringPose();
    private boolean playing = true;
    private boolean armor;
    private boolean occupied;
    private boolean left;
    private boolean slim;
    /**
     * Playback position in ticks, which may be fractional.
     */
    private double time;
    private double speed = 1;
    private float yaw = 155;
    private float pitch = 8;
    private float aim;
    private float zoom = 1;
    /**
     * Nanosecond timestamp of the previous frame. It is reset whenever the widgets are rebuilt, so
     * rebuilding never counts as elapsed time.
     */
    private long lastFrame;
    private Button playButton;
    /**
     * Holds every button made through button(), so the scaling pass in m_7856_ can move and shrink
     * them; it is cleared at the start of each rebuild.
     */
    private final List<Button> settings = new ArrayList<>();

    public PlayerAnimationWorkshop() {
        super(Component.m_237113_("Player Animation Workshop"));
        Minecraft client = Minecraft.m_91087_();
        // PreviewPlayer needs the level and borrows the local player's texture, so opening without
        // a world fails here.
        if (client.f_91073_ == null || client.f_91074_ == null) {
            throw new IllegalStateException("Open a world first");
        }
        actor = new PreviewPlayer();
        actor.m_6853_(true);
        // Priority-1100 layer that is active only while soaring. The body part takes the root
        // transform from SoaringRoot with the current pitch and bank, and every other part takes
        // the replayed SoaringPose at the fractional tick.
        PlayerAnimationAccess.getPlayerAnimLayer(actor).addAnimLayer(1100,
                new IAnimation() {
                    @Override public boolean isActive() { return soaring; }
                    @Override public void setupAnim(float tick) { }
                    @Override
                    public Vec3f get3DTransform(String part, TransformType type, float delta, Vec3f value) {
                        if (part.equals("body")) {
                            return SoaringRoot.transform(type, 1, 0, flightPitch, flightBank, value);
                        }
                        return previewFlight.transform(part, type, flightPartial, 1, value);
                    }
                });
        // Gear and the clip preview are set up before the first frame renders.
        equip();
    }

    /**
     * Registers the command. It refuses with an error and returns 0 when the playeranimator mod is
     * absent, because the constructor depends on PlayerAnimationAccess.
     */
    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("inkanimation").executes(command -> {
            Minecraft client = Minecraft.m_91087_();
            if (!ModList.get().isLoaded("playeranimator")) {
                command.getSource().m_81352_(Component.m_237113_(
                        "Install Player Animator to open the exact animation workshop."));
                return 0;
            }
            // The screen is opened through a task handed to the client rather than directly inside
            // the command callback.
            client.m_6937_(() -> client.m_91152_(new PlayerAnimationWorkshop()));
            return 1;
        }));
    }

    /**
     * Hides the name tag only for this workshop's own actor, and only while the workshop is the
     * current screen.
     */
    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent event) {
        if (Minecraft.m_91087_().f_91080_ instanceof PlayerAnimationWorkshop workshop
                && event.getEntity() == workshop.actor) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Every kind gets seven clips: three lights, heavy, guard, guard exit and the bare kind id.
     * The bow gets an eighth, bow_draw.
     */
    private List<String> clips() {
        ArrayList<String> result = new ArrayList<>(List.of(
                kind.id() + "_light_1", kind.id() + "_light_2", kind.id() + "_light_3",
                kind.id() + "_heavy", kind.id() + "_guard", kind.id() + "_guard_exit", kind.id()));
        if (kind == ForgedWeaponKind.BOW) result.add("bow_draw");
        return result;
    }

    public String clip() { return clips().get(clipIndex); }
    /**
     * The soaring timeline always runs 200 ticks, whatever clip is selected.
     */
    public double duration() { return soaring ? 200 : WeaponAnimationRig.duration(clip()); }

    /**
     * Returns -1 when soaring or for clips past index 3. Otherwise it asks WeaponMoves for the
     * attack's contact tick: clipIndex 1 looks up light attack 1, and clipIndex 3 looks up attack
     * 0 with the heavy flag set.
     */
    private int contact() {
        return soaring ? -1
                : clipIndex < 4
                ? WeaponMoves.attack(kind, clipIndex == 3 ? 0 : clipIndex, clipIndex == 3).contact()
                : -1;
    }

    /**
     * Clears the old WeaponMotion preview first, then rebuilds the hands and armor from the
     * current toggles.
     */
    private void equip() {
        WeaponMotion.forgetPreview(actor);
        actor.m_5810_();
        actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(HephaestusContent.WEAPONS.get(kind).get()));
        ItemStack shield = occupied ? new ItemStack(Items.f_42740_) : ItemStack.f_41583_;
        actor.m_8061_(EquipmentSlot.OFFHAND, shield);
        actor.m_8061_(EquipmentSlot.HEAD, armor ? new ItemStack(Items.f_42468_) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.CHEST, armor ? new ItemStack(Items.f_42469_) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.LEGS, armor ? new ItemStack(Items.f_42470_) : ItemStack.f_41583_);
        actor.m_8061_(EquipmentSlot.FEET, armor ? new ItemStack(Items.f_42471_) : ItemStack.f_41583_);
        // The guard and bow_draw clips call m_6672_ with the main hand after the weapon is already
        // in place.
        if (clip().endsWith("_guard") || clip().equals("bow_draw")) {
            actor.m_6672_(InteractionHand.MAIN_HAND);
        }
        // Soaring empties both hands after they were filled, so the shown sword comes only from
        // AuraSwordMesh. Outside soaring, the clip preview is seeded at the current time.
        if (soaring) {
            actor.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            actor.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        } else {
            WeaponMotion.preview(actor, clip(), time);
        }
    }

    private void changeClip(int delta) {
        // floorMod wraps in both directions: with 7 clips, index 0 and delta -1 gives 6.
        clipIndex = Math.floorMod(clipIndex + delta, clips().size());
        time = 0;
        equip();
        m_232761_();
    }

    /**
     * Every setting button sits in one column at x 12, 142 pixels wide. Registering it in settings
     * lets the scaling pass reach it.
     */
    private Button button(int y, String label, Runnable action) {
        Button button = WroughtUi.button(12, y, 142, 20,
                Component.m_237113_(label), ignored -> action.run());
        settings.add(button);
        return m_142416_(button);
    }

    @Override
    protected void m_7856_() {
        settings.clear();
        // Buttons start at y 42 and step down by 24, with a gap of 28 before Play and before Main
        // arm. The last button lands at y 386.
        int y = 42;
        button(y, soaring ? "Mode: Sword soaring" : "Mode: Player", () -> {
            soaring = !soaring;
            time = 0;
            equip();
            m_232761_();
        });
        y += 24;
        button(y, "Creature workshop", () -> f_96541_.m_91152_(new CreatureAnimationWorkshop()));
        y += 24;
        button(y, "Weapon: " + kind.id(), () -> {
            // Cycles through the enum and wraps around. clipIndex is reset because the bow has one
            // more clip than the other kinds.
            kind = ForgedWeaponKind.values()[(kind.ordinal() + 1) % ForgedWeaponKind.values().length];
            clipIndex = 0;
            time = 0;
            equip();
            m_232761_();
        });
        y += 24;
        button(y, "Previous action", () -> changeClip(-1));
        y += 24;
        button(y, "Next action", () -> changeClip(1));
        y += 28;
        playButton = button(y, playing ? "Pause  [Space]" : "Play  [Space]", this::togglePlay);
        y += 24;
        // Cycles SPEEDS, starting from index 2 (1x). The label prints the double, for example
        // "1.0x".
        button(y, "Speed: " + speed + "x", () -> {
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            speed = SPEEDS[speedIndex];
            m_232761_();
        });
        y += 24;
        // Pauses on the contact tick, or on the clip's end when there is none.
        button(y, "Jump to contact", () -> {
            playing = false;
            time = contact() >= 0 ? contact() : duration();
            m_232761_();
        });
        y += 28;
        button(y, left ? "Main arm: Left" : "Main arm: Right", () -> {
            left = !left;
            m_232761_();
        });
        y += 24;
        button(y, "Pose: " + List.of("Standing", "Walking", "Crouching").get(posture), () -> {
            posture = (posture + 1) % 3;
            m_232761_();
        });
        y += 24;
        button(y, armor ? "Armor: Iron" : "Armor: None", () -> {
            armor = !armor;
            equip();
            m_232761_();
        });
        y += 24;
        button(y, occupied ? "Other hand: Shield" : "Other hand: Empty", () -> {
            occupied = !occupied;
            equip();
            m_232761_();
        });
        y += 24;
        button(y, slim ? "Model: Slim" : "Model: Classic", () -> {
            slim = !slim;
            m_232761_();
        });
        y += 24;
        button(y, "Aim: " + (int) aim + " degrees", () -> {
            // Cycles the head pitch 0, then -35, then 35, then back to 0.
            aim = aim == 0 ? -35 : aim < 0 ? 35 : 0;
            m_232761_();
        });
        y += 24;
        button(y, "View: " + List.of("Three-quarter", "Front", "Side", "Back").get(viewIndex), () -> {
            viewIndex = (viewIndex + 1) % 4;
            // Presets map Three-quarter, Front, Side and Back to yaw 155, 180, 90 and 0. Each
            // preset also undoes any drag orbit and zoom.
            yaw = new float[] {155, 180, 90, 0}[viewIndex];
            pitch = 8;
            zoom = 1;
            m_232761_();
        });
        // The column bottom is 386 + 22 = 408, so this shrinks only when the height is below 448.
        // At height 300, scale = 216 / 366 ≈ 0.59: the last button moves to 42 + 203 = 245 and
        // each height becomes max(11, 11) = 11.
        if (y + 22 > f_96544_ - 40) {
            float scale = (f_96544_ - 84f) / (y + 22 - 42);
            for (Button setting : settings) {
                setting.m_253211_(42 + Math.round((setting.m_252907_() - 42) * scale));
                setting.setHeight(Math.max(11, (int) (20 * scale)));
            }
        }
        lastFrame = System.nanoTime();
    }

    private void togglePlay() {
        playing = !playing;
        // Resuming from the end restarts at 0. This matters for the guard and bow_draw clips,
        // which stop at their duration instead of looping.
        if (playing && time >= duration()) time = 0;
        m_232761_();
    }

    @Override public boolean m_7043_() { return true; }

    @Override
    public void m_7861_() {
        WeaponMotion.forgetPreview(actor);
    }

    /**
     * Restores a full capture setup, paused. The soaring flag is left as it is.
     */
    public void selectCapture(
            ForgedWeaponKind weapon, int action, double tick, float angle,
            boolean mirrored, boolean iron, int stance
    ) {
        kind = weapon;
        clipIndex = action;
        time = tick;
        yaw = angle;
        // Derives the view button from the angle: 90 is Side, 180 is Front, 0 is Back, and any
        // other angle counts as Three-quarter.
        viewIndex = angle == 90 ? 2 : angle == 180 ? 1 : angle == 0 ? 3 : 0;
        left = mirrored;
        armor = iron;
        posture = stance;
        playing = false;
        equip();
        m_232761_();
    }

    /**
     * Enters soaring at a given tick and yaw, paused, and leaves the weapon and view selection
     * untouched.
     */
    public void selectSoaringCapture(double tick, float angle) {
        soaring = true;
        time = tick;
        yaw = angle;
        playing = false;
        equip();
        m_232761_();
    }

    public RemotePlayer previewPlayer() { return actor; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        if (playing && lastFrame != 0) {
            // Frame time is capped at 0.1 s, then converted at 20 ticks per second and multiplied
            // by speed. A 50 ms frame at 1x adds one tick.
            double next = time + Math.min(0.1, (now - lastFrame) / 1_000_000_000.0) * 20 * speed;
            // Hold clips clamp at the end. Other clips wrap at duration + 8, so the final pose
            // holds for 8 ticks: with duration 20, time 25 shows 20 and time 28 wraps to 0.
            time = !soaring && (clip().endsWith("_guard") || clip().equals("bow_draw"))
                    ? Math.min(next, duration())
                    : next % (duration() + 8);
        }
        lastFrame = now;
        double shown = Math.min(time, duration());
        if (soaring) {
            // The pose is rebuilt from tick 0 every frame, so scrubbing to any tick gives the same
            // result as playing up to it. The loop runs up to about 201 ticks.
            SoaringPose replay = new SoaringPose();
            for (int t = 0; t <= Math.floor(shown) + 1; t++) {
                // Take is 0.45 during launch (ticks 0-34), -0.7 while braking (ticks 140-174), and
                // 0 otherwise.
                float take = t < 35 ? 0.45f : t >= 140 && t < 175 ? -0.7f : 0;
                // Carve: a sine wave with amplitude 22 and a 60-tick period, active over ticks
                // 50-109.
                float wave = t < 50 ? 0
                        : t < 110 ? (float) Math.sin((t - 50) * Math.PI / 30) * 22
                        : 0;
                float roll = t >= 110 && t < 140 ? -28 : 0;
                // Energy ramps from 0 to 1 over 35 ticks, holds, then falls by 1/40 per tick from
                // tick 140, floored at 0.1. At tick 160 it is 0.5. The final flag turns on at 175.
                float energy = t < 35 ? t / 35f : t < 140 ? 1 : Math.max(0.1f, 1 - (t - 140) / 40f);
                replay.tick(energy, take, wave, roll, t >= 175);
            }
            // Uses the same sine as the carve wave but at the fractional tick. At shown 65,
            // sin(π/2) gives a bank of 22.
            flightBank = shown < 50 || shown >= 110
                    ? 0 : (float) Math.sin((shown - 50) * Math.PI / 30) * 22;
            // Pitch ramps from 0 to -28 over ticks 110-125, holds until 140, and returns to 0 by
            // 155. At shown 117.5 it is -14.
            flightPitch = shown < 110 || shown >= 155 ? 0
                    : shown < 125 ? (float) (-(shown - 110) * 28 / 15)
                    : shown < 140 ? -28 : (float) (-28 + (shown - 140) * 28 / 15);
            previewFlight = replay;
            // The fractional part lets the layer interpolate between replayed ticks.
            flightPartial = (float) (shown - Math.floor(shown));
        } else {
            WeaponMotion.preview(actor, clip(), shown);
        }
        actor.f_19797_ = (int) shown;
        actor.m_20124_(posture == 2 ? Pose.CROUCHING : Pose.STANDING);
        actor.m_20260_(posture == 2);
        // Walking gives a small forward velocity and a limb speed of 0.65.
        actor.m_20334_(posture == 1 ? 0.12 : 0, 0, 0);
        actor.f_267362_.m_267771_(posture == 1 ? 0.65f : 0);
        // The phase is moved by the difference, so it always equals shown × 0.65, whatever
        // previous frames did. The speed is set again after the update so it keeps the posture
        // value.
        float oldPhase = actor.f_267362_.m_267756_();
        actor.f_267362_.m_267566_((float) shown * 0.65f - oldPhase, 1);
        actor.f_267362_.m_267771_(posture == 1 ? 0.65f : 0);
        // Current and previous body, head and view angles are all pinned, so nothing interpolates
        // between frames. Pitch follows aim.
        actor.f_20883_ = 180; actor.f_20884_ = 180;
        actor.m_146922_(180); actor.f_19859_ = 180;
        actor.f_20885_ = 180; actor.f_20886_ = 180;
        actor.m_146926_(aim); actor.f_19860_ = aim;
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xf20c1518);
        WroughtUi.header(graphics, f_96547_, Component.m_237113_("PLAYER ANIMATION WORKSHOP"), 4, 4, f_96543_ - 8);
        graphics.m_280056_(f_96547_,
                "Minecraft renderer / Player Animator / GeckoLib",
                170, 12, 0xffb3b9b6, false);
        WroughtUi.frame(graphics, 164, 36, f_96543_ - 174, f_96544_ - 103);
        WroughtUi.well(graphics, 168, 40, f_96543_ - 182, f_96544_ - 111);
        // Grid lines every 24 pixels across the viewport well.
        for (int x = 178; x < f_96543_ - 10; x += 24) {
            graphics.m_280509_(x, 41, x + 1, f_96544_ - 72, 0xff334044);
        }
        for (int y = 48; y < f_96544_ - 67; y += 24) {
            graphics.m_280509_(169, y, f_96543_ - 15, y + 1, 0xff334044);
        }
        // Horizontal centre of the framed viewport, with the feet near its bottom edge.
        int originX = (164 + f_96543_ - 10) / 2;
        int originY = f_96544_ - 103;
        // Fits the model into the viewport. On a 400x300 screen: min(150 / 2.9, 220 / 3.5) = 51.7,
        // giving 51 at zoom 1.
        int scale = (int) (Math.min((f_96544_ - 150) / 2.9, (f_96543_ - 180) / 3.5) * zoom);
        graphics.m_280588_(165, 37, f_96543_ - 11, f_96544_ - 68);
        graphics.m_280509_(175, originY + 1, f_96543_ - 20, originY + 2, 0xff6b7e86);
        // Yaw is offset by 180, so the default Front view (yaw 180) adds no Y rotation.
        Quaternionf pose = new Quaternionf()
                .rotationZ((float) Math.PI)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw - 180));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 1000);
        if (soaring) {
            graphics.m_280262_();
            Lighting.m_166384_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(originX, originY + 3, 50);
            graphics.m_280168_().m_85841_(scale, scale, -scale);
            graphics.m_280168_().m_252781_(pose);
            // The sword uses the negated flight pitch and bank, then a fixed 180 and 90 degree
            // reorientation.
            graphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(-flightPitch));
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-flightBank));
            graphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(180));
            graphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(90));
            // Combines the model-view matrix with the GUI pose, so the mesh draws in the same
            // space as the actor.
            PoseStack sword = new PoseStack();
            sword.m_252931_(RenderSystem.getModelViewMatrix());
            sword.m_252931_(graphics.m_280168_().m_85850_().m_252922_());
            AuraSwordMesh.render(sword, graphics.m_280091_(), 15728880);
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        }
        InventoryScreen.m_280432_(graphics, originX, originY, scale, pose, new Quaternionf(), actor);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
        if (soaring) {
            graphics.m_280056_(f_96547_, "Launch > accelerate > carve > climb > brake > land",
                    178, 59, 0xff80e5dc, false);
        }
        graphics.m_280056_(f_96547_, (soaring ? "Sword soaring" : clip()).replace('_', ' '),
                178, 44, 0xffeee7d8, false);
        graphics.m_280056_(f_96547_, "Drag: orbit   Wheel: zoom", 178, f_96544_ - 81, 0xffa3bdc9, false);

        int x0 = 176;
        int x1 = f_96543_ - 22;
        int y = f_96544_ - 45;
        graphics.m_280509_(x0, y, x1, y + 5, 0xff465460);
        int hit = contact();
        if (hit >= 0) {
            // Contact marker position is hit / duration along the track.
            int x = x0 + (int) ((x1 - x0) * hit / duration());
            graphics.m_280509_(x, y - 4, x + 2, y + 9, 0xffffc568);
        }
        int cursor = x0 + (int) ((x1 - x0) * shown / duration());
        graphics.m_280509_(cursor - 1, y - 3, cursor + 2, y + 8, 0xff80e5dc);
        // CONTACT lasts two ticks from the hit. With hit 8, shown 9.5 reads CONTACT and shown 10
        // reads RECOVERY.
        String phase = hit < 0 ? "POSE" : shown < hit ? "WINDUP"
                : shown < hit + 2 ? "CONTACT" : "RECOVERY";
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "%.2f / %.0f ticks  |  %s",
                shown, duration(), phase), x0, f_96544_ - 28, 0xffeee7d8, false);
        graphics.m_280056_(f_96547_, "Arrows: 1 tick   Shift: 0.25 tick   Esc: close",
                x0, f_96544_ - 15, 0xffa3bdc9, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private boolean scrubbing;

    /**
     * The track runs from x 176 to width - 22. At width 400, x = 277 maps to half the duration.
     * The play label is set directly here, because seeking does not rebuild the widgets.
     */
    private void seek(double x) {
        playing = false;
        time = Math.max(0, Math.min(duration(), (x - 176) / (f_96543_ - 198) * duration()));
        playButton.m_93666_(Component.m_237113_("Play  [Space]"));
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The press band spans 20 pixels around the track drawn at height - 45.
        if (button == 0 && x >= 176 && y >= f_96544_ - 53 && y <= f_96544_ - 33) {
            scrubbing = true;
            seek(x);
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double deltaX, double deltaY) {
        if (scrubbing) {
            seek(x);
            return true;
        }
        // Drag orbit: 0.6 degrees of yaw per pixel, with pitch clamped to ±45.
        if (button == 0 && x > 164 && y > 36 && y < f_96544_ - 67) {
            yaw += deltaX * 0.6f;
            pitch = Math.max(-45, Math.min(45, pitch + (float) deltaY * 0.4f));
            return true;
        }
        return super.m_7979_(x, y, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Any release ends scrubbing, whichever button was pressed.
        scrubbing = false;
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double wheel) {
        if (x > 164) {
            // Each wheel notch changes zoom by 0.08, clamped to the range 0.5 to 1.8.
            zoom = Math.max(0.5f, Math.min(1.8f, zoom + (float) wheel * 0.08f));
            return true;
        }
        return super.m_6050_(x, y, wheel);
    }

    private static final float[] SPEEDS = {0.25f, 0.5f, 1, 1.5f};
    private int speedIndex = 2;

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Key 32 is space. Keys 263 and 262 are the left and right arrows, which pause and step
        // one tick, or 0.25 tick when m_96638_ reports Shift, clamped to the clip's range.
        if (key == 32) {
            togglePlay();
            return true;
        }
        if (key == 263 || key == 262) {
            playing = false;
            time = Math.max(0, Math.min(duration(),
                    time + (key == 263 ? -1 : 1) * (m_96638_() ? 0.25 : 1)));
            m_232761_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
