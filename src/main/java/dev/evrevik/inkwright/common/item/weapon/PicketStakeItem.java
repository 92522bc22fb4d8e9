package dev.evrevik.inkwright.common.item.weapon;

import dev.evrevik.inkwright.common.entity.WeftBastionEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A stake that raises a Weft bastion where it is planted.
 * Use it on a block to <b>plant</b> it: the Weft cost is paid up front and a dome is raised against
 * the clicked face. While it stands, an upkeep is charged every {@link #UPKEEP_INTERVAL} ticks; if the
 * holder can't pay, the dome is struck.
 *
 * <p>Use it in the air to <b>strike</b> the standing dome, winding it down and releasing the stake.
 *
 * <p><b>Gated:</b> planting requires the holder to be initiated. Striking does not.
 */
public class PicketStakeItem extends Item {
    /** Weft paid to <b>plant</b> a stake. */
    public static final float RAISE = 18.0F;
    /** Weft paid each {@link #UPKEEP_INTERVAL} ticks to keep a planted stake standing. */
    public static final float UPKEEP = 3.0F;
    /** Ticks between upkeep charges while a stake stands. */
    public static final int UPKEEP_INTERVAL = 20;
    /** Ticks the dome is kept alive past its current age each time it is raised or paid for. */
    private static final int GRACE = 50;
    private static final float RADIUS = 4.0F;
    private static final int COLOUR = 0xFF9EDBFF;

    private static final String TAG = "inkwright:picket_stake";
    private static final String DOME = "dome";
    private static final String DUE = "due";
    private static final String RAISED = "raised";

    public PicketStakeItem(Properties properties) {
        super(properties);
    }

    /** Use on a block to <b>plant</b>: pay the Weft, then raise a bastion against the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS; // no player to pay or to raise
        if (level.f_46443_) return InteractionResult.SUCCESS;

        ItemStack stake = context.m_43722_();
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.picket_stake.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel server) {
            // Only one dome per stack: a second plant is refused while the recorded dome is still
            // alive.
            if (standing(server, stake) != null) {
                player.m_5661_(Component.m_237115_("message.inkwright.picket_stake.already")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.FAIL;
            }
            Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
            if (weft == null) return InteractionResult.FAIL;
            // Infinite Weft skips both the affordability check and the spend.
            if (!weft.isInfinite() && !weft.canAfford(RAISE)) {
                player.m_5661_(Component.m_237110_("message.inkwright.picket_stake.dry", (int) RAISE)
                        .m_130940_(ChatFormatting.DARK_AQUA), true);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6F, 1.5F);
                return InteractionResult.FAIL;
            }
            if (!weft.isInfinite()) weft.spend(RAISE);

            // The dome goes in the block next to the clicked one, on the side of the clicked face.
            // It is centred on x and z and sits on that block's floor.
            BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
            WeftBastionEntity dome = new WeftBastionEntity(ModEntities.WEFT_BASTION.get(), server);
            dome.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            dome.setTint(COLOUR);
            dome.setDomeRadius(RADIUS);
            // The first upkeep falls due UPKEEP_INTERVAL (20) ticks after planting, well inside
            // this 50-tick life, so a holder who pays never sees the dome lapse.
            dome.setLifetime(GRACE); // stands until the upkeep extends it
            dome.setOwner(player.m_20148_());
            dome.setFollowOwner(false); // a planted stake does not drag itself after the caster
            server.m_7967_(dome);

            // The plant is recorded on the stack: the dome's id, the absolute game time the next
            // upkeep is due, and the tick it was raised.
            CompoundTag tag = stake.m_41698_(TAG);
            tag.m_128362_(DOME, dome.m_20148_());
            tag.m_128356_(DUE, server.m_46467_() + UPKEEP_INTERVAL);
            tag.m_128356_(RAISED, server.m_46467_());
            server.m_5594_(null, at, SoundEvents.f_12326_, SoundSource.PLAYERS, 1.0F, 1.1F);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    /** Use in the air to <b>strike</b> -- wind down the standing bastion and release the stake. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stake = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stake);
        if (level instanceof ServerLevel server) {
            WeftBastionEntity dome = standing(server, stake);
            if (dome == null) {
                player.m_5661_(Component.m_237115_("message.inkwright.picket_stake.nowhere")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19100_(stake);
            }
            CompoundTag tag = stake.m_41737_(TAG);
            // A strike on the same game tick as the plant, or earlier, is refused, so the plant
            // just made is not struck at once.
            if (tag != null && server.m_46467_() <= tag.m_128454_(RAISED)) {
                return InteractionResultHolder.m_19096_(stake); // raised this tick -- too soon to strike
            }
            strike(dome, stake);
            server.m_5594_(null, dome.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.PLAYERS, 0.9F, 1.3F);
            player.m_5661_(Component.m_237115_("message.inkwright.picket_stake.struck")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19096_(stake);
        }
        return InteractionResultHolder.m_19100_(stake);
    }

    /** Charges the upkeep when due; strikes the dome when the holder can't pay. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder,
                        int slot, boolean selected) {
        // Upkeep runs server-side only, and only while a player holds the stack.
        if (level.f_46443_ || !(holder instanceof Player player) || !(level instanceof ServerLevel server)) return;
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null || !tag.m_128403_(DOME)) return; // nothing standing
        WeftBastionEntity dome = standing(server, stack);
        // If the lookup fails, whether the dome is dead or not found, the record is dropped so
        // upkeep and the glow stop.
        if (dome == null) {
            stack.m_41749_(TAG); // dome already gone
            return;
        }
        // DUE is absolute game time, so upkeep compares it with the level clock rather than
        // counting ticks.
        if (server.m_46467_() < tag.m_128454_(DUE)) return; // upkeep not yet due

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // A holder with no Weft capability is treated as unable to pay.
        if (weft == null || (!weft.isInfinite() && !weft.canAfford(UPKEEP))) {
            strike(dome, stack); // upkeep not paid: the dome winds down
            server.m_5594_(null, dome.m_20183_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.PLAYERS, 0.9F, 0.8F);
            player.m_5661_(Component.m_237115_("message.inkwright.picket_stake.unpaid")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (!weft.isInfinite()) weft.spend(UPKEEP);
        // Paying pushes the next due tick 20 ticks out.
        tag.m_128356_(DUE, server.m_46467_() + UPKEEP_INTERVAL);
        // Example: paid at dome age 100, the life becomes 150 and the next charge is due at age
        // 120, leaving 30 ticks spare. If the charges stop arriving, the dome dies within GRACE
        // ticks.
        dome.setLifetime(dome.age() + GRACE); // keep it standing past the next due tick
    }

    /** Strike: wind the dome down and release the plant, so no further upkeep is charged. */
    private static void strike(WeftBastionEntity dome, ItemStack stack) {
        // Removing the record ends the upkeep and the glow, and lets standing() return null, so
        // the stake can be planted again.
        dome.setLifetime(dome.age() + 10); // a short linger, then gone
        stack.m_41749_(TAG);
    }

    /** The standing dome for this stake, or null if it was never planted or is gone. */
    @Nullable
    private static WeftBastionEntity standing(ServerLevel level, ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        if (tag == null || !tag.m_128403_(DOME)) return null;
        UUID id = tag.m_128342_(DOME);
        Entity found = level.m_8791_(id);
        // The entity must be both alive and a bastion. An id matching any other entity counts as
        // nothing standing.
        return found instanceof WeftBastionEntity dome && dome.m_6084_() ? dome : null;
    }

    /** Is the holder initiated? Gates <b>planting</b> only; the stake can strike regardless. */
    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(Initiation::isInitiated).orElse(false);
    }

    /** Glows while a stake stands. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // The glow follows the record alone. A dome that died keeps the stake glowing until the
        // next upkeep pass clears the record.
        return tag != null && tag.m_128403_(DOME);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.inkwright.picket_stake.cost",
                (int) RAISE, (int) UPKEEP).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.picket_stake.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.picket_stake.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** The same stake with changed tag data is not a new item -- don't replay the equip animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // DUE is rewritten every 20 ticks while a dome stands. Comparing items only, not tags,
        // keeps those rewrites from replaying the equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
