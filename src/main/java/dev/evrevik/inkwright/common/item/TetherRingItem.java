package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.particle.ToolMotes;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Driven against the face of a clicked block to mark a point that {@link #claim} can later
 * hand back.
 */
public class TetherRingItem extends Item {

    /**
     * Not read by any code in this file.
     */
    public static final double TETHER = 12.0D;

    /** A ring within this distance of the site is claimed. */
    private static final double CLAIM_RADIUS = 3.0D;

    /** Rings older than this many ticks are forgotten. */
    private static final int CORRODES_AFTER = 24000;

    /** At most this many rings are kept; the oldest is dropped first. */
    private static final int MAX_DRIVEN = 64;

    /** Driven rings are kept in memory only, never in any save file. */
    private record Driven(ResourceKey<Level> dimension, Vec3 at, long drivenAt) {}

    /**
     * Shared by every dimension. Rings are appended at the end and evicted from index 0, so the
     * list stays in driving order with the oldest first.
     */
    private static final List<Driven> DRIVEN = new ArrayList<>();

    public TetherRingItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Only a server level records a ring. Other sides return before the list is touched.
        if (player == null) return InteractionResult.PASS;
        if (!(context.m_43725_() instanceof ServerLevel level))
            return InteractionResult.m_19078_(true);

        // The ring sits in the block touching the clicked face, e.g. clicking the top of (0,64,0)
        // gives (0,65,0).
        BlockPos face = context.m_8083_().m_121945_(context.m_43719_());
        Vec3 at = Vec3.m_82539_(face);
        // Evicting before the add keeps the size at 64 or less.
        if (DRIVEN.size() >= MAX_DRIVEN) DRIVEN.remove(0);
        DRIVEN.add(new Driven(level.m_46472_(), at, level.m_46467_()));

        if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);

        // motes and a small shockwave mark the strike
        ToolMotes.tether(level, at, 0xFFB0A79A);
        try (Sfx.As as = Sfx.as("tool_tether_ring",
                Objects.hash(face, level.m_46467_()) | 1, 60)) {
            Sfx.shockwave(level, at, 0.5D, 0xFFB0A79A);
        }
        level.m_5594_(null, face, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.5f, 1.6f);
        player.m_5661_(Component.m_237115_("message.inkwright.tether_ring.driven")
                .m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Forgets rings older than {@link #CORRODES_AFTER}, then claims the first remaining ring in
     * this dimension within {@link #CLAIM_RADIUS} of {@code site} and returns its position, or
     * {@code null} when there is none. A claimed ring is forgotten.
     */
    @Nullable
    public static Vec3 claim(ServerLevel level, Vec3 site) {
        long now = level.m_46467_();
        // A ring driven at tick 1000 survives through tick 25000 and is dropped from tick 25001
        // on.
        DRIVEN.removeIf(rings -> now - rings.drivenAt() > CORRODES_AFTER);

        for (int idx = 0; idx < DRIVEN.size(); idx++) {
            Driven rings = DRIVEN.get(idx);
            // Squared distance is compared with 3 * 3 = 9, so no square root is taken. The list
            // order makes the oldest ring in range the one that is claimed.
            if (rings.dimension().equals(level.m_46472_())
                    && rings.at().m_82557_(site) <= CLAIM_RADIUS * CLAIM_RADIUS) {
                // It is safe to remove by index here because the method returns at once, so no
                // element is skipped.
                DRIVEN.remove(idx);
                return rings.at();
            }
        }
        return null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        java.util.List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237115_("tooltip.inkwright.tether_ring.use")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.inkwright.tether_ring.warning")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Forgets every driven ring when the server stops. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Ground {

        private Ground() {}

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // The list is static and outlives a server run in the same process. Without this,
            // rings from one world would be claimable in the next.
            DRIVEN.clear();
        }
    }
}
