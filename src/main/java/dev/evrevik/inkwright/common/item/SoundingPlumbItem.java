/*
 * Reads the ground under the user after a held use and reports it in chat. Both a use in the air
 * and a use on a block only start the hold, and neither reads anything. The hold lasts
 * SOUNDING_TICKS with the bow pose, and the reading itself takes place in m_5922_ on the server.
 * There it looks up the ChunkWeft for the chunk at the player's feet, maps its fraction to a
 * message key through groundKey, then maps GroundReach.of(player) to a second key through
 * reachKey. The stack is handed back unchanged on every path, so the plumb is never used up.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.client.render.item.InstrumentClient;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.GroundReach;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Sounding the ground where one stands. Hold to use: after {@value #SOUNDING_TICKS} ticks the
 * chunk's {@link ChunkWeft} and the user's own {@link GroundReach} are reported in chat.
 */
public class SoundingPlumbItem extends Item {
    /** Ticks the plumb must be held before it reads. */
    private static final int SOUNDING_TICKS = 40;

    public SoundingPlumbItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // The hold length here is the same SOUNDING_TICKS that the class documentation gives as
        // the reading delay.
        return SOUNDING_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // This only begins the hold and returns the held stack; all reading is left to m_5922_.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;
        // The hand comes from the context, so a click on a block starts the same hold as a click
        // in the air, and CONSUME keeps the click from doing anything else.
        player.m_6672_(context.m_43724_());
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        // Off the server, or for a non-player user, the stack comes back with nothing said.
        if (level.f_46443_ || !(user instanceof ServerPlayer player) || !(level instanceof ServerLevel server)) return stack;
        // The chunk read is the one the player stands in, not the block that was clicked.
        ChunkWeft ground = ChunkWeftCapability.at(server, player.m_20183_());
        long now = server.m_46467_();
        // The sound plays before the null check, so a chunk without a weft still makes a sound.
        server.m_5594_(null, player.m_20183_(), SoundEvents.f_11746_, SoundSource.PLAYERS, 0.7F, 0.6F);
        // With no weft the method returns here, which also skips the reach report below.
        if (ground == null) return stack;
        // A fallow chunk gets one grey line in place of a banded reading.
        if (ground.isFallow(now)) {
            player.m_5661_(Component.m_237115_("message.inkwright.plumb.fallow").m_130940_(ChatFormatting.DARK_GRAY), false);
        } else {
            player.m_5661_(Component.m_237110_("message.inkwright.plumb.ground",
                    Component.m_237115_(groundKey(ground.fraction(now))).m_130940_(ChatFormatting.AQUA))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // the user's own reach is reported as well
        float reach = GroundReach.of(player);
        player.m_5661_(Component.m_237110_("message.inkwright.plumb.reach",
                Component.m_237115_(reachKey(reach)).m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.GRAY), false);
        return stack;
    }

    /**
     * Each band includes its lower bound and the checks run from the top down. For example, 0.75
     * gives drawn, 0.749 gives worked and 0.5 gives thin, while anything under 0.50, negatives
     * included, gives failing.
     */
    private static String groundKey(float fraction) {
        if (fraction >= 0.90F) return "message.inkwright.plumb.ground.whole";
        if (fraction >= 0.75F) return "message.inkwright.plumb.ground.drawn";
        if (fraction >= 0.60F) return "message.inkwright.plumb.ground.worked";
        if (fraction >= 0.50F) return "message.inkwright.plumb.ground.thin";
        return "message.inkwright.plumb.ground.failing";
    }

    /**
     * Zero or less is none, each upper bound is excluded, and anything from 0.75 up is deep. For
     * example, 0.2 gives shallow and 0.6 gives most.
     */
    private static String reachKey(float reach) {
        if (reach <= 0.0F) return "message.inkwright.plumb.reach.none";
        if (reach < 0.2F) return "message.inkwright.plumb.reach.trickle";
        if (reach < 0.4F) return "message.inkwright.plumb.reach.shallow";
        if (reach < 0.6F) return "message.inkwright.plumb.reach.half";
        if (reach < 0.75F) return "message.inkwright.plumb.reach.most";
        return "message.inkwright.plumb.reach.deep";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.plumb.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.plumb.chunk")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // client-side item rendering hooks, attached only on the client
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Because of the nested supplier, InstrumentClient is only reached when running on the
        // client, so a server never loads it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InstrumentClient.attach(consumer));
    }
}
