/*
 * Defines a handheld item that, used in the air or on a block, sends the player a chat message
 * about the ChunkWeft at the block position they stand in. Both use paths do the work only when
 * f_46443_ is false and the player is a ServerPlayer. Both hand off to read, which picks one of
 * three messages: fallow, clear, or worked with a strength band from strengthKey.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.client.render.item.InstrumentClient;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Reports the weft state of the chunk the player stands in: fallow, clear, or worked with
 * residue of some strength.
 */
public class ResidueVaneItem extends Item {

    public ResidueVaneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.f_46443_ && player instanceof ServerPlayer server) read(server);
        // The stack is returned unchanged; only the result kind depends on f_46443_.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // A use-on-block context without a player passes instead of reading.
        if (player == null) return InteractionResult.PASS;
        if (!context.m_43725_().f_46443_ && player instanceof ServerPlayer server) read(server);
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    private static void read(ServerPlayer player) {
        // read silently does nothing when the level is not a ServerLevel or no ChunkWeft is found
        // at the player's position.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ChunkWeft ground = ChunkWeftCapability.at(level, player.m_20183_());
        if (ground == null) return;

        // One game time is passed to isFallow, worked and residueStrength, so all three checks see
        // the same moment.
        long now = level.m_46467_();
        // Order matters: a fallow chunk is reported before worked is asked, and only a worked
        // chunk reaches the strength band.
        if (ground.isFallow(now)) {
            player.m_5661_(Component.m_237115_("message.inkwright.vane.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
            return;
        }
        if (!ground.worked(now)) {
            player.m_5661_(Component.m_237115_("message.inkwright.vane.clear")
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        player.m_5661_(Component.m_237110_("message.inkwright.vane.worked",
                Component.m_237115_(strengthKey(ground.residueStrength(now))))
                .m_130940_(ChatFormatting.GRAY), false);
    }

    /** Maps residue strength to a worded band rather than a number. */
    private static String strengthKey(float strength) {
        // Bands are half-open: 0.19 is faint, 0.20 up to 0.64 is standing, and 0.65 and above,
        // including values over 1, is saturated; negative values fall in faint.
        if (strength < 0.20f) return "message.inkwright.vane.strength.faint";
        if (strength < 0.65f) return "message.inkwright.vane.strength.standing";
        return "message.inkwright.vane.strength.saturated";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.vane.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.vane.chunk").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Same client-only hook as the other instruments, but through attach rather than
        // attachAura.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InstrumentClient.attach(consumer));
    }
}
