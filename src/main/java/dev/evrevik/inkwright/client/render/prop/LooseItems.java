package dev.evrevik.inkwright.client.render.prop;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Finds and draws item stacks lying near a point on the client.

    Live item entities are preferred; item entities that recently left the
    client level are remembered for a short while so their stack can still be
    found and drawn where they were last seen. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class LooseItems {
    /** How long, in ticks, a departed item entity is still remembered. */
    static final int KEEP = 100;

    /**
     * Where a departed item was, a copy of its stack, and the level game time when it left.
     */
    private record Gone(Vec3 at, ItemStack stack, long when) {}

    /** Recently departed item entities, oldest first; guarded by itself. */
    private static final Deque<Gone> GONE = new ArrayDeque<>();
    /**
     * Once the deque holds more than this, the oldest entries are dropped.
     */
    private static final int LIMIT = 256;

    private LooseItems() {}

    /** Remembers a copy of the stack of each item entity leaving the client level. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only departures from client-side levels are recorded.
        if (!event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (item.m_32055_().m_41619_()) return;
        // Shared with near, which reads under the same lock.
        synchronized (GONE) {
            GONE.addLast(new Gone(item.m_20182_(), item.m_32055_().m_41777_(), event.getLevel().m_46467_()));
            while (GONE.size() > LIMIT) GONE.removeFirst();
        }
    }

    /** The nearest stack within {@code reach} of {@code at}: a live item entity
        first, else one that left no more than {@link #KEEP} ticks ago; null if
        there is none. */
    public static ItemStack near(Vec3 at, double reach) { try {
        // Any failure during the search gives null.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return null;
        ItemStack best = null;
        // Distances are compared squared, so a reach of 2 compares against 4. The test is strict,
        // so an item exactly at reach is not found.
        double nearest = reach * reach;
        // The box is a cube of half-side reach; the distance test trims it to a sphere.
        for (ItemEntity item : mc.f_91073_.m_45976_(ItemEntity.class, new AABB(at, at).m_82400_(reach))) {
            double d = item.m_20182_().m_82557_(at);
            if (d < nearest && !item.m_32055_().m_41619_()) { nearest = d; best = item.m_32055_(); }
        }
        // A live item wins even when a departed one lies nearer.
        if (best != null) return best;
        long now = mc.f_91073_.m_46467_();
        synchronized (GONE) {
            for (Gone gone : GONE) {
                // Expired entries are skipped, not removed; only LIMIT removes them.
                if (now - gone.when() > KEEP) continue;
                double d = gone.at().m_82557_(at);
                if (d < nearest) { nearest = d; best = gone.stack(); }
            }
        }
        return best;
    } catch (Throwable none) { return null; } }

    /** Draws the stack as a ground item at {@code at}. Returns false when there
        is nothing to draw, no level, or drawing fails. */
    public static boolean draw(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
            Vec3 at, float yawDeg, float scale, int light) {
        if (stack == null) return false; try {
        if (stack.m_41619_()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return false;
        pose.m_85836_();
        try {
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Turns about the vertical axis in degrees, before scaling.
        pose.m_252781_(Axis.f_252436_.m_252977_(yawDeg));
        pose.m_85841_(scale, scale, scale);
        mc.m_91291_().m_269128_(stack, ItemDisplayContext.GROUND, light,
                OverlayTexture.f_118083_, pose, buffers, mc.f_91073_, 0);
        } finally { pose.m_85849_(); }
        return true;
    } catch (Throwable none) { return false; } }
}
