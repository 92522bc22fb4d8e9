package dev.evrevik.inkwright.client.cutscene;

import dev.evrevik.inkwright.client.ClientOverlook;
import dev.evrevik.inkwright.common.cutscene.CutscenePath;
import dev.evrevik.inkwright.common.cutscene.Scene;
import dev.evrevik.inkwright.common.network.CutscenePacket;
import dev.evrevik.inkwright.common.network.CutsceneSkipPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.OverlookPacket;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

//the client half of a cutscene: a camera stand moved along the path the server sent,
//movement and clicks blocked while it plays, and the camera given back when it ends.
//holding sneak long enough skips it.
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientCutscene {

    //ticks allowed past the scene's length before it is ended regardless.
    private static final int GRACE = 15;

    private ClientCutscene() {}

    /** The camera stand while a cutscene plays; null otherwise. */
    @Nullable private static Entity view;
    private static Scene playing = Scene.NONE;
    /**
     * the server's number for this cutscene; stop packets and skip packets are matched against it.
     */
    private static int seq;
    private static int subject = -1;
    private static Vec3[] anchors = new Vec3[0];
    private static int ticks;
    /**
     * game ticks counted in the END phase while the game is not paused.
     */
    private static int age;
    /**
     * Game-clock ticks at the first frame this cutscene actually rendered —
     * NaN until then. The shown clock is rendered age minus this.
     */
    private static double zero = Double.NaN;
    /** The rendered clock in game ticks since first frame. Never decreases. */
    private static double shown;
    //eye height of whatever was being watched before, so the stand looks the same.
    private static float standEye;
    //what the camera type was, put back when the cutscene ends.
    @Nullable private static CameraType saved;
    //the body's facing when the scene began, held for its length.
    private static float heldYaw;
    private static float heldPitch;
    //ticks sneak has been held, and whether it has been released since the scene opened.
    private static int sneakHeld;
    private static boolean sneakArmed;
    //distance from the body's eye to the stand's, in blocks; OverlookPacket decides from it whether the body is drawn.
    private static double over;

    public static boolean active() {
        return view != null;
    }

    /**
     * The scene playing, or NONE with no cutscene running.
     */
    public static Scene scene() {
        return view == null ? Scene.NONE : playing;
    }

    /**
     * How far the playing cutscene has got, in game ticks; 0 with no cutscene running.
     */
    public static double clock() {
        return view == null ? 0.0 : shown;
    }

    //how far sneak has been held, as a fraction of what it takes to skip.
    public static float skipShare() {
        // 10 ticks is the skip threshold, so 5 ticks held shows 0.5.
        return view == null ? 0.0F : Mth.m_14036_(sneakHeld / 10.0F, 0.0F, 1.0F);
    }

    /** Starts or stops a cutscene from the packet. A running one is closed first, so two cutscenes can't end up drawn over each other. */
    public static void accept(CutscenePacket packet) {
        if (packet.isStop()) {
            // seq 0 stops whatever is running. Any other seq stops only the matching cutscene, so
            // a stop meant for an older one leaves a newer one playing.
            if (view != null && (packet.seq() == 0 || packet.seq() == seq)) end();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Entity seeing = mc.m_91288_();
        //close any overlook view before taking the camera.
        ClientOverlook.accept(0.0F, 0);
        // end restores the previous camera type first, so the type saved below is the player's
        // own.
        end();
        LocalPlayer body = mc.f_91074_;
        // a failure here starts nothing, but the running cutscene has already been closed.
        if (body == null || mc.f_91073_ == null || !body.m_6084_()) return;

        standEye = seeing == null ? body.m_20192_() : seeing.m_20192_();
        // eye height answers standEye, so place() sets the feet from the same height the previous
        // view had.
        Entity stand = new Marker(EntityType.f_147036_, mc.f_91073_) {
            @Override
            protected float m_6380_(Pose pose, EntityDimensions dimensions) {
                return standEye;
            }
        };

        playing = packet.scene();
        seq = packet.seq();
        subject = packet.subjectId();
        anchors = packet.anchors();
        ticks = packet.ticks();
        age = 0;
        zero = Double.NaN;
        shown = 0.0;
        sneakHeld = 0;
        //a sneak key already down as this opens must be let go before it counts.
        sneakArmed = !mc.f_91066_.f_92090_.m_90857_();
        over = 0.0;
        heldYaw = body.m_146908_();
        heldPitch = body.m_146909_();
        // saved before first person is forced; end and logout both put it back.
        saved = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        //seat the stand before the camera switches to it.
        place(stand, new CutscenePath.Pose(body.m_146892_(), heldYaw, heldPitch));
        view = stand;
        // the tick and frame handlers end the scene as soon as m_91288_() is not this stand, so
        // view has to be set first.
        mc.m_91118_(stand);

        //stop the body's movement.
        body.f_20900_ = 0.0F;
        body.f_20902_ = 0.0F;
        body.m_6862_(false);
        body.m_6858_(false);
    }

    @SubscribeEvent
    public static void onCutsceneTick(TickEvent.ClientTickEvent event) {
        if (view == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // the START phase only drains presses; all other work runs at END.
        if (event.phase == TickEvent.Phase.START) {
            //drain these key presses so they do nothing during the scene.
            while (mc.f_91066_.f_92094_.m_90859_()) {}
            while (mc.f_91066_.f_92093_.m_90859_()) {}
            while (mc.f_91066_.f_92103_.m_90859_()) {}
            return;
        }

        LocalPlayer body = mc.f_91074_;
        if (body == null || !body.m_6084_() || mc.f_91073_ == null
                || view.m_9236_() != mc.f_91073_ || mc.m_91288_() != view) {
            end();
            return;
        }

        //the scene waits while the game is paused.
        boolean paused = mc.m_91104_();
        // age stays frozen while paused, so the rendered clock holds too.
        if (!paused) age++;
        // this ends a scene whose frames never reached its length; with ticks 100 it ends at age
        // 116.
        if (age > ticks + GRACE) {
            done();
            return;
        }

        //keep the body facing where it was when the scene began.
        hold(body);

        //report the body's held position to the server; a mounted body's position is its vehicle's.
        if (!body.m_20159_()) body.f_108617_.m_104955_(new ServerboundMovePlayerPacket.PosRot(
                body.m_20185_(), body.m_20186_(), body.m_20189_(),
                body.m_146908_(), body.m_146909_(), body.m_20096_()));

        //holding sneak, once the scene has run 20 ticks, skips it after 10 ticks.
        if (paused) return;
        boolean sneak = mc.f_91066_.f_92090_.m_90857_();
        // releasing sneak once arms it, so a press held from before the scene cannot skip it.
        if (!sneak) sneakArmed = true;
        // any tick without sneak resets the count to 0. Counting starts only once shown is at
        // least 20, so the earliest skip comes about 10 ticks after that.
        sneakHeld = sneak && sneakArmed && shown >= 20.0 ? sneakHeld + 1 : 0;
        if (sneakHeld >= 10) {
            // the server is told which cutscene was skipped before the camera is given back.
            InkwrightNetwork.sendToServer(new CutsceneSkipPacket(seq));
            end();
        }
    }

    /**
     * Moves the stand along the path each frame, timed by game ticks rather
     * than by counting frames.
     */
    @SubscribeEvent
    public static void onCutsceneFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || view == null) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer body = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (body == null || level == null || view.m_9236_() != level || mc.m_91288_() != view) {
            end();
            return;
        }

        float partial = event.renderTickTime;
        //game-clock ticks since this cutscene's moment arrived, fractional between them.
        double clock = age + partial;
        // the first frame sets zero, so shown starts at 0 even if age advanced before any frame
        // was drawn.
        if (Double.isNaN(zero)) zero = clock;
        // a later frame can read a lower clock, such as 5.9 and then 5.8; max holds shown at 5.9.
        shown = Math.max(clock - zero, shown);
        // reaching the scene's length also goes through done, so the server hears of it.
        if (shown >= ticks) {
            done();
            return;
        }
        hold(body);

        //the live state the path is built from: the body's eye and the subject's head and facing.
        Vec3 eye = body.m_20299_(partial);
        Vec3 head = null;
        Vec3 facing = null;
        // subject -1 means no subject. head and facing stay null when the entity is missing or
        // removed.
        Entity subjectEntity = subject >= 0 ? level.m_6815_(subject) : null;
        if (subjectEntity != null && !subjectEntity.m_213877_()) {
            head = subjectEntity.m_20318_(partial);
            facing = net.minecraft.world.phys.Vec3.m_82498_(
                    Mth.m_14179_(partial, subjectEntity.f_19860_, subjectEntity.m_146909_()),
                    Mth.m_14189_(partial, subjectEntity.f_19859_, subjectEntity.m_146908_()));
        }

        CutscenePath.Pose pose = CutscenePath.frame(playing, anchors, shown,
                new CutscenePath.Live(eye, heldYaw, heldPitch, head, facing), new Seen(level, body));
        place(view, pose);
        // read by onCutsceneBody to decide whether the body is drawn.
        over = pose.eye().m_82554_(eye);
    }

    /** Applies the path's zoom to the field of view. */
    @SubscribeEvent
    public static void onCutsceneFov(ViewportEvent.ComputeFov event) {
        // only a field of view taken from the configured setting is scaled.
        if (view == null || !event.usedConfiguredFov()) return;
        double zoom = CutscenePath.zoom(playing, shown);
        //leave the field of view alone for an unusable or unchanged zoom
        if (!Double.isFinite(zoom) || zoom <= 0.0 || Math.abs(zoom - 1.0) <= 0.0001) return;
        // a zoom of 0.5 on a field of view of 70 gives 35.
        event.setFOV(event.getFOV() * zoom);
    }

    /**
     * Clicks do nothing and swing no hand while a cutscene plays.
     */
    @SubscribeEvent
    public static void onCutsceneReach(InputEvent.InteractionKeyMappingTriggered event) {
        if (view == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** No movement input reaches the body. */
    @SubscribeEvent
    public static void onCutsceneKeys(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        if (view == null || event.getEntity() != net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
         Input keys = event.getInput();
        keys.f_108567_ = 0.0F;
        keys.f_108566_ = 0.0F;
        keys.f_108572_ = false;
        keys.f_108573_ = false;
    }

    //no hand drawn over the scene.
    @SubscribeEvent
    public static void onCutsceneHand(net.minecraftforge.client.event.RenderHandEvent event) {
        if (view != null) event.setCanceled(true);
    }

    //hide the body when OverlookPacket says the stand is too close to it.
    @SubscribeEvent
    public static void onCutsceneBody(
            net.minecraftforge.client.event.RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (view != null && event.getEntity() == mc.f_91074_
                && OverlookPacket.hidesTheBody(over, mc.f_91066_.m_92176_().m_90612_(), event.getPartialTick()))
            event.setCanceled(true);
    }

    //no name tag over the body.
    @SubscribeEvent
    public static void onCutsceneName(
            net.minecraftforge.client.event.RenderNameTagEvent event) {
        if (view != null && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }

    //leaving the world mid-scene: put the camera type back and clear the state.
    @SubscribeEvent
    public static void onCutsceneLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // restores the camera type without end(), since the world is going away.
        if (saved != null) Minecraft.m_91087_().f_91066_.m_92157_(saved);
        reset();
    }

    /**
     * sent even when the scene simply ran out, so the server learns it finished.
     */
    private static void done() {
        InkwrightNetwork.sendToServer(new CutsceneSkipPacket(seq));
        end();
    }

    /** Gives the camera back to the player and restores the saved camera type. */
    private static void end() {
        Minecraft mc = Minecraft.m_91087_();
        // the camera is handed back only if the stand still holds it; a camera taken by something
        // else is left alone.
        if (view != null && mc.m_91288_() == view && mc.f_91074_ != null)
            mc.m_91118_(mc.f_91074_);
        if (view != null && saved != null)
            mc.f_91066_.m_92157_(saved);
        reset();
    }

    /**
     * age, zero and shown are not cleared here. clock() and skipShare() check view first, and
     * accept sets them again.
     */
    private static void reset() {
        view = null;
        playing = Scene.NONE;
        saved = null;
        subject = -1;
        anchors = new Vec3[0];
        sneakHeld = 0;
        over = 0.0;
    }

    /** Keeps the body facing the way it did when the scene began. */
    private static void hold(LocalPlayer body) {
        body.m_146922_(heldYaw);
        body.m_146926_(heldPitch);
        // old rotations are set too, so the body does not interpolate toward the held facing.
        body.f_19859_ = heldYaw;
        body.f_19860_ = heldPitch;
    }

    /** Puts the stand's eye, not its feet, at the pose's eye, facing the pose's way. */
    private static void place(Entity stand, CutscenePath.Pose pose) {
        //old positions and rotations are set too, so nothing interpolates from the last frame.
        Vec3 eye = pose.eye();
        // the feet go one eye height below the pose's eye; an eye at 70.0 with an eye height of
        // 1.62 puts the feet at 68.38.
        double y = eye.f_82480_ - stand.m_20192_();
        stand.m_6034_(eye.f_82479_, y, eye.f_82481_);
        stand.f_19854_ = eye.f_82479_;
        stand.f_19855_ = y;
        stand.f_19856_ = eye.f_82481_;
        stand.f_19790_ = eye.f_82479_;
        stand.f_19791_ = y;
        stand.f_19792_ = eye.f_82481_;
        stand.m_146922_(pose.yaw());
        stand.m_146926_(pose.pitch());
        stand.f_19859_ = pose.yaw();
        stand.f_19860_ = pose.pitch();
    }

    /**
     * The world as the path sees it on the client: ground height, NaN in
     * unloaded chunks, and block hits along a line.
     */
    private record Seen(ClientLevel level, Entity body) implements CutscenePath.World {
        @Override
        public double ground(double x, double z) {
            int bx = Mth.m_14107_(x);
            int bz = Mth.m_14107_(z);
            // chunk coordinates come from the floored block coordinate, so x = -0.5 gives block -1
            // and chunk -1. An unloaded chunk gives NaN.
            if (!level.m_7232_((bx >> 4), (bz >> 4))) return Double.NaN;
            return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        }

        @Override
        @Nullable
        public Vec3 clip(Vec3 from, Vec3 to) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, body));
            // a miss gives null; otherwise this is the hit location.
            return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? null : hit.m_82450_();
        }
    }
}
