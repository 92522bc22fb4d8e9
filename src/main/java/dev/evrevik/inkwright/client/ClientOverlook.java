package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.network.OverlookPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of overlook flight.
 *
 * A local Marker is raised above the player's eye and made the camera, while the body stays
 * below without movement input. The rig follows the body's view direction every frame.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientOverlook {

    /** Extra ticks past the landing time before the view is dropped anyway. */
    private static final int GRACE = 15;

    /** Our local camera rig while overlook is up; null otherwise. */
    private static Entity view;
    /** Top height this flight rises to. */
    private static float rise;
    /** Time this flight runs, in ticks. */
    private static double lands;
    /**
     * Flight ticks so far, counted only while the game is not paused; the frame clock is this plus
     * the partial tick.
     */
    private static int age;
    /** Clock value of the first rendered frame; NaN until that frame. */
    private static double zero = Double.NaN;
    /** Furthest progress the render has reached, in ticks. */
    private static double shown;
    /** Height the view is floating above the eye this frame. */
    private static double height;
    /** The server asked for touchdown and the render has not heard yet. */
    private static boolean landAsked;

    // Eye height the rig stands with, and the body's eye height when the flight began
    private static float standEye;
    /**
     * The frame subtracts this from the body's current eye height, so the offset is zero unless
     * the body's eye height has changed since the flight began.
     */
    private static float castEye;

    /** Marker that reports the stand eye height as its own. */
    private static final class Rig extends Marker {
        Rig(Minecraft minecraft) {
            super(EntityType.f_147036_, minecraft.f_91073_);
        }

        @Override
        protected float m_6380_(Pose pose, EntityDimensions dimensions) {
            // Reads the shared field, so the rig takes whatever standEye holds when asked.
            return standEye;
        }
    }

    private ClientOverlook() {
    }

    /** Share of the top height the view is floating at, 0 when there is no flight. */
    public static float liftShare() {
        if (view == null || rise <= 0.0F) return 0.0F;
        // A height outside 0 to rise is clamped, e.g. height 3 with rise 4 gives 0.75.
        return (float) Math.max(0.0, Math.min(1.0, height / rise));
    }

    /** Starts a flight, or asks a running one to land when the rise is not positive. */
    public static void accept(float rise, int landTicks) {
        // A non-positive rise during a flight asks it to land early
        if (rise <= 0.0F && landTicks > 0 && view != null) {
            // Only flagged here; the next frame folds it into lands from the progress already
            // shown.
            landAsked = true;
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Camera entity before the flight, whose eye height the rig takes
        Entity seeing = minecraft.m_91288_();
        // Must come after the camera is read above: end() hands the camera back to the body.
        // During a running flight, seeing is the old rig, so its eye height carries over.
        end();
        LocalPlayer body = minecraft.f_91074_;
        // A rejected request still ends any earlier flight.
        if (rise <= 0.0F || landTicks <= 0 || body == null || minecraft.f_91073_ == null) return;

        standEye = seeing != null ? seeing.m_20192_() : body.m_20192_();
        castEye = body.m_20192_();
        // standEye is set above before the rig is built, because the rig reports it as its eye
        // height.
        Entity stand = new Rig(minecraft);

        ClientOverlook.rise = rise;
        lands = landTicks;
        age = 0;
        // NaN lets the first frame take its own clock as the start, so progress begins at 0
        // whatever the partial tick.
        zero = Double.NaN;
        shown = 0.0;
        height = 0.0;
        landAsked = false;
        place(stand, body.m_146892_(), 0.0);
        // Facing starts as the body's
        stand.m_146922_(body.m_146908_());
        stand.m_146926_(body.m_146909_());
        stand.m_146867_();

        view = stand;
        minecraft.m_91118_(stand);
        // Stop the body's movement input, jumping and sprinting
        body.f_20900_ = 0.0F;
        body.f_20902_ = 0.0F;
        body.m_6862_(false);
        body.m_6858_(false);
    }

    /** Ages the flight and keeps the server told where the body stands. */
    @SubscribeEvent
    public static void onOverlookTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so age moves once per tick.
        if (event.phase != TickEvent.Phase.END || view == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer body = minecraft.f_91074_;
        if (body == null || !body.m_6084_() || minecraft.f_91073_ == null
            || view.m_9236_() != minecraft.f_91073_ || minecraft.m_91288_() != view) {
            end();
            return;
        }
        // Flight time only runs while the game is not paused
        if (!minecraft.m_91104_()) age++;
        // The render ends the flight; this is only a safety net
        if (age > lands + GRACE) {
            end();
            return;
        }
        // Send the body's position every tick while it is not riding
        if (!body.m_20159_()) {
            body.f_108617_.m_104955_(new ServerboundMovePlayerPacket.PosRot(
                body.m_20185_(), body.m_20186_(), body.m_20189_(),
                body.m_146908_(), body.m_146909_(), body.m_20096_()));
        }
    }

    /** Moves the camera rig each frame to its height over the body's eye. */
    @SubscribeEvent
    public static void onOverlookFrame(TickEvent.RenderTickEvent event) {
        // START phase, so the rig is placed before this frame is drawn.
        if (event.phase != TickEvent.Phase.START || view == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer body = minecraft.f_91074_;
        if (body == null || minecraft.f_91073_ == null || view.m_9236_() != minecraft.f_91073_
            || minecraft.m_91288_() != view) {
            end();
            return;
        }
        float partial = event.renderTickTime;
        double clock = age + partial;
        if (Double.isNaN(zero)) zero = clock;
        // Progress never runs backwards
        shown = Math.max(clock - zero, shown);
        // An early landing is eased in from the current progress
        if (landAsked) {
            lands = OverlookPacket.easedEnd(lands, shown);
            // Cleared once applied, so each request reshapes lands only once.
            landAsked = false;
        }
        if (shown >= lands) {
            end();
            return;
        }
        Vec3 eye = body.m_20299_(partial);
        double eased = OverlookPacket.heightAt(rise, lands, shown);
        // Keep the view under any obstruction above the eye
        double drawn = OverlookPacket.heightUnder(eased,
            OverlookPacket.stopOver(minecraft.f_91073_, eye, eased), body.m_20192_() - castEye);
        // A negative height means there is no room; the flight ends
        if (drawn < 0.0D) {
            end();
            return;
        }
        height = drawn;
        place(view, eye, drawn);
        float yaw = body.m_5675_(partial);
        float pitch = body.m_5686_(partial);
        // The rig looks where the body looks, with no interpolation lag
        view.m_146922_(yaw);
        view.m_146926_(pitch);
        view.f_19859_ = yaw;
        view.f_19860_ = pitch;
    }

    /** No attacking, using or picking while overlooking. */
    @SubscribeEvent
    public static void onOverlookReach(InputEvent.InteractionKeyMappingTriggered event) {
        if (view != null) {
            // Both are set, so the key does nothing and the hand does not swing.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** The body takes no movement input while overlooking. */
    @SubscribeEvent
    public static void onOverlookKeys(MovementInputUpdateEvent event) {
        // Only the local player's input is cleared.
        if (view == null || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /** No first-person hand while overlooking. */
    @SubscribeEvent
    public static void onOverlookHand(RenderHandEvent event) {
        if (view != null) event.setCanceled(true);
    }

    /** Hides the own body when it would block the view from above. */
    @SubscribeEvent
    public static void onOverlookBody(RenderPlayerEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (view != null && event.getEntity() == minecraft.f_91074_
            && OverlookPacket.hidesTheBody(height, minecraft
                .f_91066_.m_92176_().m_90612_(), event.getPartialTick())) {
            event.setCanceled(true);
        }
    }

    /** No name tag over the own body while overlooking. */
    @SubscribeEvent
    public static void onOverlookName(RenderNameTagEvent event) {
        if (view != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Drops the rig on logout. */
    @SubscribeEvent
    public static void onOverlookLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the reference is dropped; the camera is not handed back here.
        view = null;
    }

    private static void end() {
        // Hand the camera back to the body if the rig still holds it
        Minecraft minecraft = Minecraft.m_91087_();
        // A camera set elsewhere in the meantime is left alone.
        if (view != null && minecraft.m_91288_() == view && minecraft.f_91074_ != null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        view = null;
    }

    private static void place(Entity stand, Vec3 eye, double over) {
        // Feet go one eye height under the wanted eye point
        double y = eye.f_82480_ + over - stand.m_20192_();
        stand.m_6034_(eye.f_82479_, y, eye.f_82481_);
        stand.f_19854_ = eye.f_82479_;
        stand.f_19855_ = y;
        stand.f_19856_ = eye.f_82481_;
    }
}
