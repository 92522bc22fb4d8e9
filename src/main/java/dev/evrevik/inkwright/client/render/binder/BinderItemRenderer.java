/*
 * Draws the binder item from PageInk boxes and sheets: a back board, spine, page block, two vellum
 * tabs and one ribbon per non-empty slot. The front cover hinges open around the spine. How far it
 * opens, and who holds the binder, come from BinderLook, which this renderer reads on every draw.
 * When the binder is open it also draws a page with the shown leaf's strokes, a breathing glow,
 * and the local player's race overlay. Extensions hands out one lazily built renderer instance and
 * also sets the holder's arm pose and first-person placement.
 */
package dev.evrevik.inkwright.client.render.binder;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public final class BinderItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final IClientItemExtensions EXTENSIONS = new Extensions();

    /**
     * Model-space sizes: the covers run from SPINE_X to SPINE_X + W (0.22..0.78) and from Y0 to Y1
     * (0.14..0.86). The page block fills BACK_Z + BOARD..PAGE_Z, and the front cover fills
     * PAGE_Z..FRONT_Z, so both boards are 0.022 thick.
     */
    private static final float W = 0.56f;
    private static final float H = 0.72f;
    private static final float SPINE_X = 0.22f;
    private static final float Y0 = 0.13999999f;
    private static final float Y1 = 0.86f;
    private static final float BOARD = 0.022f;
    private static final float BACK_Z = 0.44f;
    private static final float FRONT_Z = 0.56f;
    private static final float PAGE_Z = 0.538f;
    private static final float OPEN_DEGREES = 166f;

    /**
     * ARGB ribbon colours per slot state. Any state other than LAID, BLOTTED or EMPTY gets
     * RIBBON_BLANK.
     */
    private static final int RIBBON_LAID = 0xFF8A1E22;
    private static final int RIBBON_BLANK = 0xFFC9B48C;
    private static final int RIBBON_BLOTTED = 0xFF3A2620;

    private static BinderItemRenderer instance;

    private BinderItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /**
     * Built on first use, since the constructor reads the running Minecraft instance. Later calls
     * return the same renderer.
     */
    private static BinderItemRenderer get() {
        if (instance == null) {
            instance = new BinderItemRenderer();
        }
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // Only these hand contexts can open the book. In any other context open stays 0, so the
        // binder is drawn closed.
        boolean inHand = context.m_269069_() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        LivingEntity holder = inHand ? BinderLook.holderOf(stack) : null;
        // Without a mapped holder, the contexts accepted by m_269069_ fall back to the client's
        // f_91074_ entity. Both page() and BinderLook treat that entity as the local case.
        if (holder == null && context.m_269069_()) {
            holder = Minecraft.m_91087_().f_91074_;
        }
        float open = inHand ? BinderLook.openness(holder) : 0f;
        List<Binders.Slot> slots = Binders.slots(stack);

        pose.m_85836_();
        // In open non-first-person contexts the whole model turns about the block centre by -90 ×
        // open degrees, so at open 1 it is a quarter turn.
        if (open > 0f && !context.m_269069_()) {
            pose.m_252880_(0.5f, 0.5f, 0.5f);
            pose.m_252781_(Axis.f_252436_.m_252977_(-90f * open));
            pose.m_252880_(-0.5f, -0.5f, -0.5f);
        }

        // Back board, then the spine, which spans the full depth from BACK_Z to FRONT_Z just left
        // of SPINE_X.
        PageInk.box(pose, buffers, PageInk.LEATHER, SPINE_X, Y0, BACK_Z, SPINE_X + W, Y1, BACK_Z + BOARD, light);
        PageInk.box(pose, buffers, PageInk.LEATHER, SPINE_X - 0.026f, Y0, BACK_Z, SPINE_X, Y1, FRONT_Z, light);
        PageInk.box(pose, buffers, PageInk.EDGES, SPINE_X + 0.006f, Y0 + 0.014f, BACK_Z + BOARD,
                SPINE_X + W - 0.012f, Y1 - 0.014f, PAGE_Z, light);
        // The two vellum tabs run past the right edge of the covers (to 0.798 and 0.79) at
        // slightly different heights and depths.
        PageInk.box(pose, buffers, PageInk.VELLUM, SPINE_X + W - 0.04f, Y0 + 0.05f, BACK_Z + 0.034f,
                SPINE_X + W + 0.018f, Y1 - 0.09f, BACK_Z + 0.042f, light);
        PageInk.box(pose, buffers, PageInk.VELLUM, SPINE_X + W - 0.04f, Y0 + 0.12f, BACK_Z + 0.058f,
                SPINE_X + W + 0.01f, Y1 - 0.04f, BACK_Z + 0.066f, light);

        // Ribbons are drawn before the cover transform, so they stay put while the cover turns.
        ribbons(pose, buffers, slots, light);

        // The page is skipped while the book is all but shut, since the cover still hides it.
        if (open > 0.02f) {
            page(stack, holder, pose, buffers, light, open);
        }

        // Front cover swings open around the spine
        pose.m_85836_();
        // The pivot moves to the spine's front edge (SPINE_X, 0, FRONT_Z), turns by -166 × open
        // degrees, and moves back. At open 1 the cover lies almost flat behind the spine.
        pose.m_252880_(SPINE_X, 0f, FRONT_Z);
        pose.m_252781_(Axis.f_252436_.m_252977_(-OPEN_DEGREES * open));
        pose.m_252880_(-SPINE_X, 0f, -FRONT_Z);

        PageInk.box(pose, buffers, PageInk.LEATHER, SPINE_X, Y0, PAGE_Z, SPINE_X + W, Y1, FRONT_Z, light);
        // The inner lining is drawn only past 0.3 open, once the cover's inside can be seen.
        if (open > 0.3f) {
            PageInk.sheet(pose, buffers, PageInk.VELLUM, SPINE_X + 0.02f, Y0 + 0.02f, SPINE_X + W - 0.02f,
                    Y1 - 0.02f, FRONT_Z - 0.024f, light, 0xFFE8DCC0);
        }
        // Two cords at y 0.47 and 0.525 wrap past both boards, only while the book is nearly
        // closed. They are drawn inside the cover transform, so they turn slightly with it.
        if (open < 0.06f) {
            for (float y : new float[]{0.47f, 0.525f}) {
                PageInk.box(pose, buffers, PageInk.CORD, SPINE_X - 0.03f, y, BACK_Z - 0.006f,
                        SPINE_X + W + 0.022f, y + 0.02f, FRONT_Z + 0.006f, light);
            }
        }
        pose.m_85849_();

        // Closes the outer pose pushed before the optional quarter turn.
        pose.m_85849_();
    }

    /**
     * Strokes are centred at (0.5, 0.5) with radius 0.224. Each layer sits a little further out
     * along z so it lies above the one before.
     */
    private void page(ItemStack stack, @Nullable LivingEntity holder, PoseStack pose,
                      MultiBufferSource buffers, int light, float open) {
        // Sits just above the page block's top face at PAGE_Z.
        float z = PAGE_Z + 0.0015f;
        PageInk.sheet(pose, buffers, PageInk.VELLUM, SPINE_X + 0.012f, Y0 + 0.018f,
                SPINE_X + W - 0.016f, Y1 - 0.016f, z, light, 0xFFF0E6CC);

        float cx = 0.5f;
        float cy = 0.5f;
        float r = 0.224f;
        Minecraft mc = Minecraft.m_91087_();
        // The level's m_46467_ value, or 0 with no level. It is used only for the leaf's
        // freshness.
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();

        List<Stroke> strokes;
        float fresh;
        // Other holders show their live draft from ClientDrafts, keyed by entity id, at full
        // freshness. The local player or a missing holder shows the leaf chosen by
        // BinderLook.shownLeaf.
        if (holder != null && holder != mc.f_91074_) {
            ClientDrafts.Draft draft = ClientDrafts.of(holder.m_19879_());
            strokes = draft == null ? List.of() : draft.figure();
            fresh = 1f;
        } else {
            Leaf leaf = BinderLook.shownLeaf(stack, holder);
            strokes = leaf == null ? List.of() : leaf.strokes();
            fresh = leaf == null ? 1f : leaf.freshness(now);
        }
        // With nothing to draw, only the blank sheet stays.
        if (strokes.isEmpty()) {
            return;
        }
        // The phase runs through one full turn every 3000 ms of wall-clock time. The glow alpha is
        // (0.16 + 0.12 × breath) × fresh × open; for example, breath 0.5 with fresh and open at 1
        // gives 0.22.
        float breath = 0.5f + 0.5f * Mth.m_14031_(System.currentTimeMillis() % 3000L / 3000f * (float) (Math.PI * 2));
        PageInk.glow(pose, buffers, strokes, cx, cy, r, z + 0.0006f, 0.026f, 0xE8A040,
                (0.16f + 0.12f * breath) * fresh * open);
        PageInk.strokes(pose, buffers, strokes, cx, cy, r, z + 0.0012f, 0.011f, PageInk.inkFor(fresh), open, light);

        // Race overlays are only for the local player's own binder.
        BinderLook.Race race = holder == mc.f_91074_ ? BinderLook.race() : null;
        // A blotted race draws only the first stroke of order, which raced() sets to the new line.
        // It is drawn dark and thick, with width 0.05 × min(1, 3t + 0.2): 0.01 at t 0, reaching
        // full width near t 0.27.
        if (race != null && race.blotted()) {
            PageInk.strokes(pose, buffers, List.of(race.order().get(0)), cx, cy, r, z + 0.002f,
                    0.050f * Math.min(1f, race.t() * 3f + 0.2f), 0x1A100C, 0.8f, light);
        } else if (race != null) {
            PageInk.race(pose, buffers, race.order(), cx, cy, r, z + 0.002f, 0.012f, race.t());
        }
    }

    /**
     * Ribbons start at x 0.30 and step 0.075 per slot index; for example, slot 2 sits at 0.45.
     * Empty slots keep their place but draw nothing.
     */
    private static void ribbons(PoseStack pose, MultiBufferSource buffers, List<Binders.Slot> slots, int light) {
        for (int i = 0; i < slots.size(); i++) {
            Binders.State state = slots.get(i).state();
            if (state == Binders.State.EMPTY) {
                continue;
            }
            int colour = state == Binders.State.LAID ? RIBBON_LAID
                    : state == Binders.State.BLOTTED ? RIBBON_BLOTTED : RIBBON_BLANK;
            float x = SPINE_X + 0.08f + i * 0.075f;
            // Odd slots hang 0.025 lower (0.095 against 0.07 below Y0), so neighbouring ribbons
            // are staggered.
            float hang = 0.07f + (i % 2) * 0.025f;
            PageInk.sheet(pose, buffers, PageInk.VELLUM, x, Y0 - hang, x + 0.03f, Y0 + 0.02f, BACK_Z + 0.052f, light, colour);
        }
    }

    /**
     * Client item hooks for the binder: the renderer, the arm pose and the first-person hand
     * transform.
     */
    private static final class Extensions implements IClientItemExtensions {

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return get();
        }

        @Override
        @Nullable
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity,
                                                InteractionHand hand,
                                                ItemStack stack) {
            // The off-hand arm takes the BLOCK pose while the binder wants to be open. Returning
            // null leaves the default pose.
            return hand == InteractionHand.OFF_HAND && BinderLook.wantsOpen(entity)
                    ? HumanoidModel.ArmPose.BLOCK : null;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                                               float partialTick, float equipProcess, float swingProcess) {
            // Applies only when both the off-hand stack and this stack are binders, the arm
            // differs from m_5737_(), and a race is running. Otherwise false keeps the default
            // transform.
            if (!Binders.isBinder(player.m_21206_()) || !Binders.isBinder(stack)
                    || arm == player.m_5737_() || BinderLook.race() == null) {
                return false;
            }
            float open = BinderLook.openness(player);
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // At open 0 the offset is (side × 0.56, -0.52, -0.72). At open 1 it is (side × 0.20,
            // -0.16, -0.68), with tilts of -12 and side × 14 degrees, drawing the book toward the
            // view centre.
            pose.m_252880_(side * (0.56f - 0.36f * open), -0.52f + 0.36f * open, -0.72f + 0.04f * open);
            pose.m_252781_(Axis.f_252529_.m_252977_(-12f * open));
            pose.m_252781_(Axis.f_252436_.m_252977_(side * 14f * open));
            return true;
        }
    }
}
