package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.client.binder.BinderInput;
import dev.evrevik.inkwright.client.screen.LeafPage;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.jetbrains.annotations.Nullable;

/**
 * A tab beside the hotbar showing the leaf held in the off hand, or the chosen leaf of an off-hand binder: its
 * figure (or a blot), its freshness bar and, for a binder, the slot number.
 */
public final class LeafTab {

    // Size of the tab.
    private static final int W = 24;
    private static final int H = 28;

    private LeafTab() {
        // Static renderer.
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_ || mc.f_91073_ == null) { // GUI hidden or no world.
            return;
        }
        ItemStack off = player.m_21206_();
        boolean binder = Binders.isBinder(off);
        if (!binder && !Binders.isLeaf(off)) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        Leaf leaf;
        int number = 0; // 1-based slot number for a binder; 0 for a loose leaf.
        boolean blotted = false;
        if (binder) {
            // The marked slot, else the first laid one.
            Binders.Slot slot = marked(off);
            // A binder with no usable marked slot and no laid slot gives no leaf and no number, so
            // only the empty tab is drawn.
            leaf = slot == null ? null : slot.leaf();
            number = slot == null ? 0 : slot.index() + 1;
            blotted = slot != null && slot.state() == Binders.State.BLOTTED;
        } else {
            leaf = Binders.leafOf(off);
            blotted = leaf != null && leaf.isBlotted(now);
        }

        // Drawn on the side of the off hand.
        boolean left = player.m_5737_() == HumanoidArm.RIGHT;
        // The hotbar is 182 px wide, so width / 2 ± 91 are its edges; 29 more leaves room beside
        // it, and 4 is a gap. For width 480, left x = 92 and right x = 364.
        int x = left ? width / 2 - 91 - 29 - W - 4 : width / 2 + 91 + 29 + 4;
        int y = height - H - 1;

        // The fills go in this order, each over the last: a translucent shadow offset by 1 px, the
        // body, a light top edge, then a dark bottom edge.
        g.m_280509_(x + 1, y + 1, x + W + 1, y + H + 1, 0x60000000);
        g.m_280509_(x, y, x + W, y + H, 0xFFE6DBC2);
        g.m_280509_(x, y, x + W, y + 1, 0xFFF8EEDA);
        g.m_280509_(x, y + H - 1, x + W, y + H, 0xFFB8A27A);

        if (leaf != null) {
            float fresh = leaf.freshness(now);
            float cx = x + W / 2f, cy = y + H / 2f - 1;
            if (blotted) {
                // Blotted: a blot instead of the figure.
                LeafPage.blot(g, cx, cy, 9, 1f, leaf.id().getLeastSignificantBits());
            } else {
                // The glow runs on wall-clock milliseconds, while freshness uses the world time in
                // now.
                LeafPage.glow(g, leaf.strokes(), cx, cy, 9, System.currentTimeMillis(), 0.6f * fresh);
                LeafPage.figure(g, leaf.strokes(), cx, cy, 9, LeafPage.inkFor(fresh), 0.55f);
            }

            // Freshness bar along the bottom of the tab.
            int bar = Math.round(20 * fresh);
            // The track spans W - 4 = 20 px, the same 20 as in bar, so fresh 1 fills it and fresh
            // 0.5 fills 10 px.
            g.m_280509_(x + 2, y + H - 4, x + W - 2, y + H - 3, 0x40000000);
            // At or below half freshness, the fill takes the redder colour.
            g.m_280509_(x + 2, y + H - 4, x + 2 + bar, y + H - 3, fresh > 0.5f ? 0xFF5A4630 : 0xFF8A3A24);
        }

        if (number > 0) { // The binder slot number.
            g.m_280056_(mc.f_91062_, Integer.toString(number), x + 2, y + 2, 0xFF5A4630, false);
        }
    }

    /** The marked slot if it holds a leaf, else the first laid slot, else null. */
    @Nullable
    static Binders.Slot marked(ItemStack binder) {
        UUID mark = BinderInput.marked();
        if (mark != null) {
            Binders.Slot slot = Binders.find(binder, mark);
            // A marked slot without a leaf falls through to the search below.
            if (slot != null && slot.leaf() != null) {
                return slot;
            }
        }
        // Only LAID slots are taken here, so a blotted slot shows only while it is the marked one.
        for (Binders.Slot slot : Binders.slots(binder)) {
            if (slot.state() == Binders.State.LAID) {
                return slot;
            }
        }
        return null;
    }
}
