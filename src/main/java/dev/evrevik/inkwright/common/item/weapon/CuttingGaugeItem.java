package dev.evrevik.inkwright.common.item.weapon;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click bores blocks of a single kind out of the world into the gauge,
 * paying Weft per block; crouched right-click places the stored blocks back,
 * one Weft each. Only initiated players can use it.
 */
public class CuttingGaugeItem extends Item {

    /** Blocks along the bore: the clicked block plus two behind it. */
    public static final int DEPTH = 3;
    /** Most blocks the gauge can hold. */
    public static final int CAPACITY = 24;
    /** Weft cost per cut block while the gauge is empty. */
    public static final float CUT = 3.0f;
    /** Extra Weft per cut block once the gauge is full, scaled by the load. */
    public static final float LOADED = 3.0f;
    /** Weft cost per placed block. */
    public static final float PACK = 1.0f;
    /**
     * Ticks between uses. Set after every bore or pack that passes the checks, even when no block
     * moved.
     */
    public static final int COOLDOWN = 10;
    /** Blocks with a higher blast resistance than this are refused. */
    public static final float HARD_LIMIT = 50.0f;
    private static final String TAG = "inkwright:cutting_gauge";
    private static final String COUNT = "count";
    private static final String KIND = "kind";   // registry id of the stored block

    public CuttingGaugeItem(Properties properties) {
        super(properties);
    }

    // ── use: right-click a block ─────────────────────────────────────────────

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (level.f_46443_ || player == null) return InteractionResult.PASS;
        ItemStack gauge = context.m_43722_();
        // Cooldown is checked before initiation, so a cooling gauge fails without a message.
        if (player.m_36335_().m_41519_(this)) return InteractionResult.FAIL;
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.cutting_gauge.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResult.FAIL;
        }
        if (!(level instanceof ServerLevel server)) return InteractionResult.FAIL;
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResult.FAIL;
        return player.m_6144_() ? pack(server, player, gauge, weft, context) : bore(server, player, gauge, weft, context);
    }

    private InteractionResult bore(ServerLevel level, Player player, ItemStack gauge, Weft weft, UseOnContext context) {
        Direction into = context.m_43719_().m_122424_();   // away from the clicked face, into the block
        BlockPos start = context.m_8083_();
        int taken = 0;
        int held = count(gauge);
        String kind = kind(gauge);
        boolean dry = false;
        // Nearest step first, each foot before the block above it. That gives DEPTH = 3 positions,
        // or 2 × DEPTH = 6 when the flag is false.
        for (BlockPos pos : column(start, into, into.m_122434_().m_122478_())) {
            // Stops at CAPACITY. Example: with 22 held, at most 2 more blocks are cut.
            if (held >= CAPACITY) break;
            BlockState state = level.m_8055_(pos);
            if (!cuttable(level, pos, state)) continue;
            ResourceLocation cutId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            String cutKey = cutId == null ? null : cutId.toString();
            if (cutKey == null) continue;                                 // unregistered block
            if (kind != null && !kind.equals(cutKey)) continue;           // the gauge holds one kind of block
            float price = cutPrice(held);                                 // the fuller the gauge, the dearer the cut
            if (!weft.isInfinite() && !weft.canAfford(price)) { dry = true; break; }   // blocks already taken are kept
            if (!weft.isInfinite()) weft.spend(price);
            // The first cut block fixes the kind. Later blocks of other kinds are skipped without
            // ending the bore.
            if (kind == null) kind = cutKey;
            level.m_46953_(pos, false, player);   // removed without drops; the gauge keeps the count
            held++;
            taken++;
        }
        // The cooldown applies even when nothing was cut.
        player.m_36335_().m_41524_(this, COOLDOWN);
        if (taken == 0) {
            player.m_5661_(Component.m_237115_(dry ? "message.inkwright.cutting_gauge.dry"
                    : "message.inkwright.cutting_gauge.refused")
                    .m_130940_(dry ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY), true);
            level.m_5594_(null, start, SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 0.7f);
            return InteractionResult.FAIL;
        }
        // kind is non-null here, because taken > 0 means at least one cut set it.
        store(gauge, held, kind);
        level.m_5594_(null, start, SoundEvents.f_11998_, SoundSource.PLAYERS, 0.8f, 0.8f);
        return InteractionResult.CONSUME;
    }

    /**
     * Crouched use: places the stored blocks back, starting in front of the
     * clicked face, for one Weft per placed block.
     */
    private InteractionResult pack(ServerLevel level, Player player, ItemStack gauge, Weft weft, UseOnContext context) {
        int held = count(gauge);
        String kind = kind(gauge);
        ResourceLocation piece = kind == null ? null : ResourceLocation.m_135820_(kind);
        Block block = piece == null ? null : ForgeRegistries.BLOCKS.getValue(piece);
        // A stored id that no longer resolves to a block is reported as empty. The stored count is
        // left untouched.
        if (held <= 0 || block == null) {
            player.m_5661_(Component.m_237115_("message.inkwright.cutting_gauge.empty").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        Direction into = context.m_43719_();
        // Unlike bore, pack runs outward along the face direction, starting one block off the
        // clicked face.
        BlockPos start = context.m_8083_().m_121945_(into);   // the block in front of the clicked face
        BlockState spoil = block.m_49966_();
        int placed = 0;
        boolean dry = false;
        for (BlockPos pos : column(start, into, into.m_122434_().m_122478_())) {
            if (held <= 0) break;
            BlockState there = level.m_8055_(pos);
            // Blocked positions are skipped, so placement can hop over them within the column.
            if (!there.m_247087_()) continue;                      // only replaceable blocks are overwritten
            if (!level.m_45752_(spoil, pos, CollisionContext.m_82749_())) continue;   // something is in the way
            if (!weft.isInfinite() && !weft.canAfford(PACK)) { dry = true; break; }   // blocks already placed stay
            if (!weft.isInfinite()) weft.spend(PACK);
            level.m_46597_(pos, spoil);
            held--;
            placed++;
        }
        player.m_36335_().m_41524_(this, COOLDOWN);
        if (placed == 0) {
            player.m_5661_(Component.m_237115_(dry ? "message.inkwright.cutting_gauge.dry"
                    : "message.inkwright.cutting_gauge.nowhere")
                    .m_130940_(dry ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        store(gauge, held, held <= 0 ? null : kind);   // an empty gauge forgets the kind
        level.m_5594_(null, start, spoil.getSoundType(level, start, player).m_56777_(), SoundSource.BLOCKS, 1f, 0.9f);
        return InteractionResult.CONSUME;
    }

    // ── the facet ────────────────────────────────────────────────────────────

    /** DEPTH positions along the direction, each doubled upward unless flat. */
    private static List<BlockPos> column(BlockPos start, Direction along, boolean flat) {
        // Sized for the longest column, 2 × DEPTH.
        List<BlockPos> positions = new ArrayList<>(DEPTH * 2);
        for (int step = 0; step < DEPTH; step++) {
            BlockPos foot = start.m_5484_(along, step);
            positions.add(foot);
            if (!flat) positions.add(foot.m_7494_());
        }
        return positions;
    }

    /** Weft cost of the next cut: rises from CUT to CUT + LOADED as the gauge fills. */
    public static float cutPrice(int held) {
        // The price uses the count before each cut: 0 gives 3.0, 12 gives 4.5, 24 or more gives
        // 6.0 (capped by min). Filling an empty gauge with 6 blocks costs 3.0 + 3.125 + … + 3.625
        // = 19.875.
        float load = Math.min(1f, held / (float) CAPACITY);
        return CUT + LOADED * load;
    }

    /** Whether a block may be cut: solid, no fluid or block entity, breakable and within HARD_LIMIT. */
    private static boolean cuttable(Level level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()) return false;   // air, fluid, block entity
        if (state.m_60812_(level, pos).m_83281_()) return false;      // no collision shape
        if (state.m_60800_(level, pos) < 0f) return false;            // unbreakable
        return state.m_60734_().m_7325_() <= HARD_LIMIT;
    }

    // ── stock: custom compound, no capability ────────────────────────────────

    private static void store(ItemStack gauge, int held, @Nullable String kind) {
        if (held <= 0 || kind == null) { gauge.m_41749_(TAG); return; }   // tag absent ⇔ gauge empty
        CompoundTag tag = gauge.m_41698_(TAG);
        // The stored count is clamped to CAPACITY.
        tag.m_128405_(COUNT, Math.min(held, CAPACITY));
        tag.m_128359_(KIND, kind);
    }

    public static int count(ItemStack gauge) {
        CompoundTag tag = gauge.m_41737_(TAG);
        // A gauge with no tag reads as 0.
        return tag == null ? 0 : tag.m_128451_(COUNT);
    }

    /** Registry id of the stored block, or null when none is recorded. */
    @Nullable
    private static String kind(ItemStack gauge) {
        CompoundTag tag = gauge.m_41737_(TAG);
        if (tag == null || !tag.m_128441_(KIND)) return null;
        String kind = tag.m_128461_(KIND);
        return kind.isEmpty() ? null : kind;
    }

    private static boolean initiated(Player player) {
        // A player without the initiation capability counts as not initiated.
        return player.getCapability(Initiation.INITIATION).map(Initiation::isInitiated).orElse(false);
    }

    // ── presentation ─────────────────────────────────────────────────────────

    @Override
    public boolean m_5812_(ItemStack stack) {
        return count(stack) > 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        int held = count(stack);
        // The cast truncates the price, so 4.5 shows as 4.
        lines.add(Component.m_237110_("tooltip.inkwright.cutting_gauge.load",
                held, CAPACITY, (int) cutPrice(held)).m_130940_(held > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.cutting_gauge.trade").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.cutting_gauge.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Tag changes alone do not replay the animation, since count and kind are rewritten on
        // every use.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}
