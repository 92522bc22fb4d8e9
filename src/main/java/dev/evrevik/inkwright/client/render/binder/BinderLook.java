/*
 * Keeps the client-side state that drives how binders look. It holds which entity holds each stack
 * (rebuilt at the start of each render tick), an eased openness per entity, when each remote
 * player last had a draft, and the local player's pending or running race. BinderItemRenderer
 * reads these through holderOf, openness, shownLeaf and race, and race() itself starts pending
 * races and drops finished ones. The nested subscribers install screens and renderers at setup,
 * refresh the holder map each frame, and draw an open-page effect for each player whose binder
 * wants to be open.
 */
package dev.evrevik.inkwright.client.render.binder;

import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.client.binder.BinderClient;
import dev.evrevik.inkwright.client.binder.BinderInput;
import dev.evrevik.inkwright.client.render.LeafTab;
import dev.evrevik.inkwright.client.screen.BinderScreen;
import dev.evrevik.inkwright.client.screen.LeafScreen;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

public final class BinderLook {

    /**
     * A race's t runs from 0 to 1 over these seconds. The flash then adds FLASH_SECONDS /
     * RACE_SECONDS = 0.625 more before done().
     */
    public static final float RACE_SECONDS = 0.4f;

    public static final float FLASH_SECONDS = 0.25f;

    /**
     * Time for openness to go from 0 to 1 or back.
     */
    private static final float OPEN_SECONDS = 0.15f;

    /**
     * Keyed by stack identity, not stack equality, so equal stacks held by different players map
     * to their own holders.
     */
    private static final Map<ItemStack, LivingEntity> HOLDERS = new IdentityHashMap<>();
    /**
     * Per entity id: index 0 is openness 0..1. The nanoTime of the last update is kept in OPEN_AT.
     */
    private static final Map<Integer, float[]> OPEN = new HashMap<>();

    /**
     * Used to turn each openness call into elapsed seconds.
     */
    private static final Map<Integer, Long> OPEN_AT = new HashMap<>();

    /**
     * Remote player id to the nanoTime their draft was last seen.
     */
    private static final Map<Integer, Long> DRAFTED = new HashMap<>();

    /**
     * A remote binder stays open for one second after its draft goes away.
     */
    private static final long HOLD_OPEN_NANOS = 1000_000_000L;

    /**
     * A race that has not started is dropped 1.5 s after it was sent.
     */
    private static final long CONFIRM_NANOS = 1500_000_000L;

    /**
     * startNanos of 0 marks a race still waiting for confirm().
     */
    public record Race(List<Stroke> order, List<Stroke> stored, Leaf leaf, long sentNanos, long startNanos,
                       boolean blotted) {
        public float t() {
            return startNanos == 0L ? 0f : (System.nanoTime() - startNanos) / 1e9f / RACE_SECONDS;
        }

        public boolean done() {
            // For a started race, done() is true about 0.65 s after the start (t above 1.625).
            return startNanos == 0L ? System.nanoTime() - sentNanos > CONFIRM_NANOS : t() > 1f + FLASH_SECONDS / RACE_SECONDS;
        }
    }

    /**
     * Only the local player's race, since raced() takes no entity.
     */
    @Nullable
    private static Race race;

    private BinderLook() {
    }

    @Nullable
    public static LivingEntity holderOf(ItemStack stack) {
        return HOLDERS.get(stack);
    }

    /**
     * The new line goes first in order, ahead of the leaf's stored strokes. The race starts
     * pending with startNanos 0.
     */
    public static void raced(Leaf leaf, Stroke line) {
        List<Stroke> order = new ArrayList<>();
        order.add(line);
        order.addAll(leaf.strokes());
        race = new Race(List.copyOf(order), leaf.strokes(), leaf, System.nanoTime(), 0L, false);
    }

    @Nullable
    public static Race race() {
        // Each read first tries to start a pending race, then clears one that has finished, so
        // callers never see an expired race.
        if (race != null && race.startNanos() == 0L) {
            confirm();
        }
        if (race != null && race.done()) {
            race = null;
        }
        return race;
    }

    // Starts the pending race once the off-hand binder shows the leaf's outcome
    private static void confirm() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack off = mc.f_91074_.m_21206_();
        long now = System.nanoTime();
        // Without a binder in that hand the outcome cannot be shown, so the race starts at once,
        // unblotted.
        if (!Binders.isBinder(off)) {
            race = new Race(race.order(), race.stored(), race.leaf(), race.sentNanos(), now, false);
            return;
        }
        Binders.Slot slot = Binders.find(off, race.leaf().id());
        // A missing or EMPTY slot starts it unblotted and BLOTTED starts it blotted. Any other
        // state leaves it pending, so it starts on a later call or expires after CONFIRM_NANOS.
        if (slot == null || slot.state() == Binders.State.EMPTY) {
            race = new Race(race.order(), race.stored(), race.leaf(), race.sentNanos(), now, false);
        } else if (slot.state() == Binders.State.BLOTTED) {
            race = new Race(race.order(), race.stored(), race.leaf(), race.sentNanos(), now, true);
        }
    }

    /**
     * Non-players never open.
     */
    public static boolean wantsOpen(@Nullable LivingEntity holder) {
        if (!(holder instanceof Player player)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The local player opens while a LeafScreen is shown or a race is live. This calls race(),
        // which can start or clear the race.
        if (player == mc.f_91074_) {
            return mc.f_91080_ instanceof LeafScreen || race() != null;
        }
        if (!Binders.offHandBinder(player)) {
            return false;
        }
        long now = System.nanoTime();
        // Seeing a draft refreshes the timestamp that HOLD_OPEN_NANOS is measured from.
        if (ClientDrafts.of(player.m_19879_()) != null) {
            DRAFTED.put(player.m_19879_(), now);
            return true;
        }
        Long seen = DRAFTED.get(player.m_19879_());
        return seen != null && now - seen < HOLD_OPEN_NANOS;
    }

    public static float openness(@Nullable LivingEntity holder) {
        if (holder == null) {
            return 0f;
        }
        // State is per entity id and moves by real elapsed time. A second call in the same frame
        // sees a tiny dt, so extra calls do not speed up the motion. The first call for an entity
        // has dt 0, so it starts closed.
        float[] s = OPEN.computeIfAbsent(holder.m_19879_(), k -> new float[]{0f});
        long now = System.nanoTime();
        Long last = OPEN_AT.put(holder.m_19879_(), now);
        float dt = last == null ? 0f : (now - last) / 1e9f;
        float step = Math.min(1f, dt / OPEN_SECONDS);
        // For example, at 0.4, wanting open, 0.05 s after the last call: the step is 0.333, giving
        // 0.733, and the eased result is 0.733² × (3 − 1.466) ≈ 0.824.
        s[0] = wantsOpen(holder) ? Math.min(1f, s[0] + step) : Math.max(0f, s[0] - step);
        float x = s[0];
        // Smoothstep easing
        return x * x * (3f - 2f * x);
    }

    @Nullable
    public static Leaf shownLeaf(ItemStack binder, @Nullable LivingEntity holder) {
        Minecraft mc = Minecraft.m_91087_();
        if (holder == mc.f_91074_) {
            Race r = race();
            if (r != null) {
                return r.leaf();
            }
            UUID marked = BinderInput.marked();
            if (marked != null) {
                Binders.Slot slot = Binders.find(binder, marked);
                if (slot != null && slot.leaf() != null && slot.state() == Binders.State.LAID) {
                    return slot.leaf();
                }
            }
        }
        for (Binders.Slot slot : Binders.slots(binder)) {
            if (slot.state() == Binders.State.LAID && slot.leaf() != null) {
                return slot.leaf();
            }
        }
        return null;
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class BinderLookSetup {

        private BinderLookSetup() {
        }

        /**
         * Runs once at client setup and hands BinderClient the screen openers, item extensions and
         * pinned-leaf renderer.
         */
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            BinderClient.installScreens(new BinderClient.Screens() {
                @Override
                public void openStudy(InteractionHand hand) {
                    BinderScreen.open(hand);
                }

                @Override
                public void openClose(BinderClient.CloseTarget target) {
                    LeafScreen.open(target);
                }
            });
            BinderClient.installBinderExtensions(BinderItemRenderer.EXTENSIONS);
            BinderClient.installPinnedRenderer(PinnedLeafRenderer::new);
        }

        /**
         * Draws the leaf tab just above the hotbar.
         */
        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "binder_leaf_tab", LeafTab::render);
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
    public static final class BinderLookFrames {

        private BinderLookFrames() {
        }

        /**
         * Runs once per render frame, before anything in that frame asks holderOf.
         */
        @SubscribeEvent
        public static void frame(TickEvent.RenderTickEvent event) {
            if (event.phase != TickEvent.Phase.START) {
                return;
            }
            HOLDERS.clear();
            Minecraft mc = Minecraft.m_91087_();
            // With no level, all per-entity and race state is dropped, so none carries into the
            // next world.
            if (mc.f_91073_ == null) {
                OPEN.clear();
                OPEN_AT.clear();
                DRAFTED.clear();
                race = null;
                return;
            }
            // Maps both hand stacks of every player. If both calls give the same stack instance,
            // the second put wins.
            for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
                HOLDERS.put(p.m_21206_(), p);
                HOLDERS.put(p.m_21205_(), p);
            }
        }

        @SubscribeEvent
        public static void tells(RenderLevelStageEvent event) {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) {
                return;
            }
            float partial = event.getPartialTick();
            for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
                // The local player is skipped while mc.f_91066_.m_92176_().m_90612_() is true.
                if (!Binders.offHandBinder(p) || (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_())
                        || !wantsOpen(p)) {
                    continue;
                }
                // The gap between the interpolated and current position shifts the page point, so
                // the effect follows the rendered player between ticks.
                Vec3 shift = p.m_20318_(partial).m_82546_(p.m_20182_());
                Vec3 page = Binders.pageAt(p).m_82549_(shift);
                Vec3 facing = Binders.pageFacing(p, page);
                Vec3 right = facing.m_82537_(new Vec3(0, 1, 0));
                // When facing is near vertical, right built from facing and (0,1,0) nearly
                // vanishes, so a fixed (1,0,0) axis is used instead.
                if (right.m_82556_() < 1e-6) {
                    right = new Vec3(1, 0, 0);
                }
                right = right.m_82541_();
                Vec3 down = facing.m_82537_(right).m_82541_();
                // The mark is 0.36 across, set 0.02 out along facing from the page point, and
                // keyed by "leaf_open" with the player's m_20148_ value.
                double s = 0.36;
                EffekMarks.shaped(List.of("leaf_open", p.m_20148_()), "leaf_open",
                        page.m_82549_(facing.m_82490_(0.02)), right.m_82490_(s), facing.m_82490_(s), down.m_82490_(s));
            }
        }
    }
}
