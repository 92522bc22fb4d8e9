/*
 * Makes a per-school block item whose stack carries an owner id, an owner name and a saved
 * Signature under one compound tag. The issue and stack methods write that tag, and the static
 * readers pull it back, with defaults when it is absent. Placement is refused inside the campus
 * dimension or when CollegeCaseBlock.problem reports a reason. The placed state is stamped with
 * the school index, and afterwards the block entity takes the record from the stack along with the
 * current game time.
 */
package dev.evrevik.inkwright.common.student;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A school's briefcase, one item per school, placeable as a block.
 *
 * The item records whose it is and the signature it carries; placing it hands that record to
 * the placed block entity.
 */
public final class CampusBriefcaseItem extends BlockItem {
    /**
     * All case data lives under this one compound key, with the three keys below as its entries,
     * so every reader falls back to a default when the compound is missing.
     */
    private static final String TAG = "CollegeCase";
    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";
    private static final String SIGNATURE = "Signature";

    /**
     * Fixed for each item instance: its ordinal becomes the placed block's SCHOOL value, and its
     * id picks the description key.
     */
    private final StudentRole role;

    public CampusBriefcaseItem(Block block, StudentRole role, Properties properties) {
        super(block, properties);
        this.role = role;
    }

    public StudentRole role() {
        return role;
    }

    /** A case issued in the given player's name. */
    public static ItemStack issue(StudentRole role, Player student, Signature signature) {
        return stack(role, student.m_20148_(), student.m_36316_().getName(), signature);
    }

    /**
     * The owner is optional. A null owner writes only the name and signature, so owner() later
     * returns null for that stack while ownerName still returns the given name.
     */
    public static ItemStack stack(StudentRole role, @Nullable UUID owner, String owner_name, Signature signature) {
        ItemStack stack = new ItemStack(CampusAccessContent.briefcase(role));
        CompoundTag tag = stack.m_41698_(TAG);
        if (owner != null) tag.m_128362_(OWNER, owner);
        tag.m_128359_(OWNER_NAME, owner_name);
        tag.m_128365_(SIGNATURE, signature.save());
        return stack;
    }

    @Nullable
    public static UUID owner(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // Null both when the stack has no case compound and when the compound holds no owner id.
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static String ownerName(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // An empty result is what the tooltip shows as unsigned.
        return tag == null ? "" : tag.m_128461_(OWNER_NAME);
    }

    public static Signature signature(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A stack without the compound reads as Signature.EMPTY, never null.
        return tag == null ? Signature.EMPTY : Signature.load(tag.m_128437_(SIGNATURE, 7));
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        String why = null;
        // Checked first, so inside the campus realm the block check is skipped and the realm
        // message is the one shown.
        if (CampusTravel.isCampusDimension(level.m_46472_())) {
            why = "case.inkwright.in_realm";
        } else if (context.m_7059_()) {
            why = CollegeCaseBlock.problem(level, context.m_8083_(),
                    context.m_8125_().m_122424_());
        }
        // Any reason aborts placement with FAIL. The message is sent only on the server side and
        // only when a player is doing the placing.
        if (why != null) {
            if (!level.f_46443_ && player != null) {
                player.m_5661_(Component.m_237115_(why), true);
            }
            return InteractionResult.FAIL;
        }
        return super.m_40576_(context);
    }

    @Override
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = super.m_5965_(context);
        // Adds the school index on top of the block's own placement state; a null state, meaning
        // no valid placement, passes through unchanged.
        return state == null ? null : state.m_61124_(CollegeCaseBlock.SCHOOL, role.ordinal());
    }

    @Override
    protected boolean m_7274_(BlockPos pos, Level level,
                              @Nullable Player player, ItemStack stack, BlockState state) {
        // Reports a change only when a case block entity stands at the position and has taken the
        // stack's data; otherwise nothing is copied.
        if (level.m_7702_(pos) instanceof CollegeCaseBlockEntity box) {
            box.takeFrom(stack, level.m_46467_());
            return true;
        }
        return false;
    }

    @Override
    public void m_6192_(Map<Block, Item> map, Item item) {
        // Kept out of the block-to-item map.
    }

    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
        // Never registered, so nothing to remove.
    }

    @Override
    public String m_5524_() {
        // One translation key per school, built from the role id.
        return "item.inkwright.college_briefcase_" + role.id();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Reads the owner name from the stack, so a stack made with an empty name shows as
        // unsigned even if it has an owner id.
        String owner = ownerName(stack);
        tooltip.add((owner.isEmpty()
                ? Component.m_237115_("case.inkwright.tooltip.unsigned")
                : Component.m_237110_("case.inkwright.tooltip.signed", owner))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("case.inkwright.tooltip.school",
                Component.m_237115_(role.school().translationKey())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("case.inkwright.tooltip.use").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
