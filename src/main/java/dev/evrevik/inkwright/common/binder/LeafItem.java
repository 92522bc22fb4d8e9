/*
 * Carries a Leaf inside an item stack's tag and moves it between three places: pinned onto a block
 * face as a PinnedLeafEntity, weathered while it lies on the ground as a dropped item, and shown
 * as tooltip lines. Each path reads the leaf with Binders.leafOf and stores it back with write, so
 * both rely on the TAG_LEAF key. Ground weathering mirrors PinnedLeafEntity's tick: it uses the
 * shared soakFor at the same 20-tick interval and marks the leaf blotted once isBlotted reports
 * so.
 */
package dev.evrevik.inkwright.common.binder;

import dev.evrevik.inkwright.client.binder.BinderClient;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * A leaf in hand. Right-click a wall to pin it up as a {@link PinnedLeafEntity}. Its tooltip shows
 * the spell, who laid it, how accurate it was, and how fresh it still is.
 */
public class LeafItem extends Item {

    private static final String TAG_LEAF = "Leaf";
    private static final int WEATHER_EVERY = 20;

    public LeafItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds a one-item stack of the registered leaf item with the leaf already stored; the pinned
     * entity uses it when a leaf is taken down or falls off.
     */
    public static ItemStack of(Leaf leaf) {
        ItemStack stack = new ItemStack(BinderRegistry.LEAF.get());
        write(stack, leaf);
        return stack;
    }

    /**
     * Stores the leaf's saved form under TAG_LEAF, replacing whatever leaf the stack held before.
     */
    public static void write(ItemStack stack, Leaf leaf) {
        stack.m_41784_().m_128365_(TAG_LEAF, leaf.save());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // A stack without a readable leaf passes, so other handling of the click can still run.
        Leaf leaf = Binders.leafOf(ctx.m_43722_());
        if (leaf == null) return InteractionResult.PASS;

        Level level = ctx.m_43725_();
        Direction face = ctx.m_43719_();
        BlockPos support = ctx.m_8083_();
        // Refuses when the support cannot hold the leaf on that face or the space in front is not
        // free, as judged by canHang.
        if (!PinnedLeafEntity.canHang(level, support, face)) return InteractionResult.FAIL;

        // Only the server spawns the entity and takes one leaf from the stack; the client only
        // returns the result.
        if (level instanceof ServerLevel server) {
            PinnedLeafEntity pinned = PinnedLeafEntity.pin(server, support, face, leaf);
            server.m_7967_(pinned);
            ctx.m_43722_().m_41774_(1);
            Player player = ctx.m_43723_();
            if (player != null) {
                Binders.say(player, "message.inkwright.binder.pinned", ChatFormatting.GRAY);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // The weather step runs on the server once every WEATHER_EVERY ticks of the dropped item;
        // returning false leaves the item entity's usual update running.
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.f_19797_ % WEATHER_EVERY != 0) return false;
        Leaf leaf = Binders.leafOf(stack);
        // A blotted leaf soaks no further, so it is never rewritten here.
        if (leaf == null || leaf.blotted()) return false;

        float soak = PinnedLeafEntity.soakFor(entity, WEATHER_EVERY);
        if (soak <= 0.0F) return false;
        // Wetness only grows here; one check in water adds 0.25 (0.25 × 20 / 20).
        Leaf wetter = leaf.withWet(leaf.wet() + soak);
        if (wetter.isBlotted(level.m_46467_())) {
            wetter = wetter.asBlotted();
            if (wetter.spell() != null) {
                BinderFx.blot(level, entity.m_20182_(), new Vec3(0, 1, 0), wetter.spell());
            }
        }
        // The new leaf goes into a copy that replaces the entity's stack, instead of editing the
        // stack in place.
        ItemStack copy = stack.m_41777_();
        write(copy, wetter);
        entity.m_32045_(copy);
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Leaf leaf = Binders.leafOf(stack);
        // A stack with no leaf or no spell shows one grey line and nothing else.
        if (leaf == null || leaf.spell() == null) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.binder.unreadable").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Without a level the clock is taken as the laying time, so freshness and blotting are
        // shown as they stood when the leaf was laid.
        long now = level == null ? leaf.laidAt() : level.m_46467_();
        tooltip.add(Component.m_237115_(leaf.spell().translationKey()).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237110_("tooltip.inkwright.binder.laid_by",
                                           leaf.authorName(), Math.round(leaf.accuracy() * 100)).m_130940_(ChatFormatting.GRAY));
        if (leaf.isBlotted(now)) {
            tooltip.add(Component.m_237115_("tooltip.inkwright.binder.blotted").m_130940_(ChatFormatting.DARK_RED));
        } else {
            tooltip.add(Component.m_237110_("tooltip.inkwright.binder.fresh",
                    Math.round(leaf.freshness(now) * 100)).m_130940_(ChatFormatting.DARK_AQUA));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The nested supplier touches BinderClient only on the client side, where the leaf's
        // client extensions are attached.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BinderClient.attachLeaf(consumer));
    }
}
