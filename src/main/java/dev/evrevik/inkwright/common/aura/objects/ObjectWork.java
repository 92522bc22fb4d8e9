package dev.evrevik.inkwright.common.aura.objects;

import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.aura.AuraObjects;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.world.PlacedLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The engine for objects that work after the swing: the pickaxe's vein mining and
 * the axe's felling. One class, two jobs, because both do the same thing — a single
 * break turns into a run of further breaks over a few ticks, each paying for itself
 * out of the tool's aura.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ObjectWork {

    /** Fewest logs, counting the one cut, that can read as a tree. */
    public static final int MIN_TREE_LOGS = 4;

    private ObjectWork() {
    }

    /**
     * A queued run of breaks: the blocks still left, the tool that pays for each one
     * in aura, and the effect and lesson every taken block brings.
     */
    private static final class Take {
        private final ServerLevel level;
        private final ServerPlayer wright;
        private final ItemStack tool;
        private final ItemStack kept;
        private final Predicate<BlockState> same;
        private final BlockPos from;
        private final Deque<BlockPos> left;
        private final String fx;
        private final int cost;
        private final Consumer<Player> lesson;

        private int taken;

        private Take(ServerLevel level, ServerPlayer wright, ItemStack tool,
                     Predicate<BlockState> same, BlockPos from, List<BlockPos> blocks,
                     String fx, int cost, Consumer<Player> lesson) {
            this.level = level;
            this.wright = wright;
            this.tool = tool;
            // A snapshot of the tool as it was at queue time; every drop in the run is computed
            // from it.
            this.kept = tool.m_41777_();
            this.same = same;
            this.from = from;
            this.left = new ArrayDeque<>(blocks);
            this.fx = fx;
            this.cost = cost;
            this.lesson = lesson;
        }
    }

    private static final List<Take> TAKES = new ArrayList<>();

    /**
     * The take's own breaks go back through the event bus so that claims, protection
     * mods and the like all get their say. Those events are the same ones this class
     * listens to, so this flag keeps its own listeners from reacting to them.
     */
    private static boolean taking;

    private static BlockPos breaking;
    private static boolean breakingPlaced;

    /**
     * Whether these two things are this mod's business at all: an inked tool, of the
     * work kind, that is faster than a bare hand on this block.
     */
    private static boolean works(ItemStack tool, BlockState state) {
        return Aura.isCoated(tool)
                && AuraKind.of(tool) == AuraKind.TOOL
                && tool.m_41691_(state) > 1.0F;
    }

    /**
     * Speed multiplier of an inked tool against its strength: from 1x at none up to
     * 2x at full strength.
     */
    public static float digOf(float strength) {
        // The strength is clamped first. For example, 0.5 gives 1.5x, 1.7 gives 2.0x, and -0.3
        // gives 1.0x.
        float s = Math.max(0.0F, Math.min(1.0F, strength));
        return 1.0F + 1.0F * s;
    }

    /** Aura is paid when the block comes down, not here. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        ItemStack tool = event.getEntity().m_21205_();
        if (works(tool, event.getState())) {
            event.setNewSpeed(event.getNewSpeed() * digOf(Aura.strength(tool)));
        }
    }

    /**
     * Whether the player is looking at this block within reach, so the break is their
     * own swing rather than one made for them from elsewhere.
     */
    public static boolean byHand(Player wright, BlockPos pos) {
        // One block of margin over the player's reach. Fluids are ignored, so a block seen through
        // water still counts.
        double reach = wright.getBlockReach() + 1.0D;
        var eye = wright.m_146892_();
        var end = eye.m_82549_(wright.m_20154_().m_82490_(reach));
        var hit = wright.m_9236_().m_45547_(
                new net.minecraft.world.level.ClipContext(eye, end,
                        net.minecraft.world.level.ClipContext.Block.OUTLINE,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, wright));
        // The ray must land on this exact block; a miss or an entity hit means the break was not
        // the player's swing.
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && hit.m_82425_().equals(pos);
    }

    /** Whether this wright already has a vein or a tree in progress. */
    public static boolean running(Player wright) {
        // Matching is by reference, so only this exact player object counts.
        for (Take take : TAKES) {
            if (take.wright == wright) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records, before the other listeners run, whether the block being broken was
     * placed by a player.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onBreakFirst(BlockEvent.BreakEvent event) {
        if (taking) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        breaking = event.getPos().m_7949_();
        breakingPlaced = PlacedLedger.of(level).isPlaced(breaking);
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (taking
                || !(event.getPlayer() instanceof ServerPlayer wright)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ItemStack tool = wright.m_21205_();
        if (!Aura.isCoated(tool)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!byHand(wright, pos)) {
            return;
        }
        // Anything placed was built, not grown, whatever shape it takes.
        boolean placed = pos.equals(breaking) && breakingPlaced;
        BlockState state = event.getState();
        AuraKind kind = AuraKind.of(tool);

        // The first block costs one unit of aura.
        if (kind == AuraKind.TOOL && works(tool, state)) {
            // Veins start only from ores the state can actually harvest, and only when no run is
            // already going for this player, so a player has one run at a time.
            boolean vein = tool.canPerformAction(ToolActions.PICKAXE_DIG)
                    && state.m_204336_(Tags.Blocks.ORES)
                    && state.canHarvestBlock(level, pos, wright)
                    && !placed
                    && !running(wright);
            // The struck block is paid for before the run is queued, and the player is taught for
            // it whether or not a vein follows.
            boolean emptied = AuraObjects.spend(wright, tool, 1);
            AuraObjects.teachBlock(wright);

            // The struck block breaks either way; a charge emptied by it leaves the
            // rest of the vein alone.
            if (!vein || emptied) {
                return;
            }

            Predicate<BlockState> family = familyOf(state);
            // A vein is at most 15 blocks beyond the struck one.
            List<BlockPos> more = gather(level, pos, family, 15, 15);
            if (!more.isEmpty()) {
                TAKES.add(new Take(level, wright, tool, family, pos, more,
                        "aura_vein", 1, AuraObjects::teachBlock));
            }
            return;
        }

        // The log swung at breaks now; the rest follow a tick at a time.
        if (kind == AuraKind.AXE
                && state.m_204336_(BlockTags.f_13106_)
                && !placed
                && !running(wright)) {

            Block block = state.m_60734_();
            // A log run follows the exact block only, so a different log type next to it stops the
            // trunk.
            Predicate<BlockState> same = s -> s.m_60713_(block);
            // The trunk is gathered up to 256 logs before the tree test, so the test sees more
            // than the part that will be felled.
            List<BlockPos> trunk = gather(level, pos, same, 256, 256);
            if (!isTree(level, pos, trunk)) {
                return;
            }

            // The felled run is capped so one swing cannot take an unbounded trunk.
            List<BlockPos> felled = trunk.subList(0, Math.min(trunk.size(), 63));
            if (!felled.isEmpty()) {
                // subList is only a view of trunk, so it is copied before the run keeps it.
                TAKES.add(new Take(level, wright, tool, same, pos, new ArrayList<>(felled),
                        "aura_fell", 1, AuraObjects::teachLog));
            }
        }
    }

    /**
     * Which blocks count as the same vein: those sharing the block's first forge
     * {@code ores/} tag, or the same block when it has none.
     */
    public static Predicate<BlockState> familyOf(BlockState state) {
        TagKey<Block> family = state.m_204343_()
                .filter(t -> "forge".equals(t.f_203868_().m_135827_())
                        && t.f_203868_().m_135815_().startsWith("ores/"))
                .findFirst()
                .orElse(null);
        if (family == null) {
            Block block = state.m_60734_();
            return s -> s.m_60713_(block);
        }
        return s -> s.m_204336_(family);
    }

    /**
     * The blocks to come after the first: a breadth-first search through all 26
     * neighbours for loaded, matching, unplaced blocks, stopping once {@code keep}
     * are found or {@code look} have been examined.
     */
    public static List<BlockPos> gather(ServerLevel level, BlockPos start,
                                        Predicate<BlockState> same, int keep, int look) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> next = new ArrayDeque<>();
        // The start is marked seen up front, so it is never returned; callers break it themselves.
        seen.add(start);
        next.add(start);

        int looked = 0;
        // Only blocks that pass the match are counted in looked, so with keep equal to look, as
        // both callers pass, the two limits stop at the same point.
        while (!next.isEmpty() && found.size() < keep && looked < look) {
            BlockPos at = next.poll();
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos near = at.m_7918_(dx, dy, dz);
                        if (!seen.add(near) || !level.m_46749_(near)) {
                            continue;
                        }
                        if (!same.test(level.m_8055_(near)) || placed(level, near)) {
                            continue;
                        }
                        looked++;
                        // One block's 26 neighbours can yield several matches at once; this keeps
                        // found at no more than keep, while the outer loop then stops.
                        if (found.size() < keep) {
                            found.add(near);
                        }
                        next.add(near);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Whether the cut log and its trunk read as a grown tree: enough logs, the lowest
     * of them standing on ground, at least one touching natural leaves, and none of
     * them touching a built block.
     */
    public static boolean isTree(ServerLevel level, BlockPos cut, List<BlockPos> trunk) {
        List<BlockPos> all = new ArrayList<>(trunk);
        all.add(cut);
        // The cut log is added, so the trunk must hold at least 3 more logs to reach 4.
        if (all.size() < MIN_TREE_LOGS) {
            return false;
        }

        int lowest = Integer.MAX_VALUE;
        for (BlockPos log : all) {
            lowest = Math.min(lowest, log.m_123342_());
        }

        boolean rooted = false;
        boolean leaves = false;
        for (BlockPos log : all) {
            // Only logs at the lowest height can root the tree; a log standing on ground higher up
            // does not count.
            if (log.m_123342_() == lowest && isGround(level.m_8055_(log.m_7495_()))) {
                rooted = true;
            }
            if (!leaves && touchesLeaves(level, log)) {
                leaves = true;
            }
            // A log next to a built block is taken as part of a building.
            for (Direction face : Direction.values()) {
                if (isBuilt(level.m_8055_(log.m_121945_(face)))) {
                    return false;
                }
            }
        }
        return rooted && leaves;
    }

    /** The blocks a grown tree stands on. */
    public static boolean isGround(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13077_)
                || state.m_60713_(Blocks.f_220833_)
                || state.m_60713_(Blocks.f_220834_);
    }

    /** Blocks that mark a log beside them as part of a building rather than a tree. */
    public static boolean isBuilt(BlockState state) {
        return state.m_204336_(BlockTags.f_13090_)
                || state.m_204336_(BlockTags.f_13031_)
                || state.m_204336_(BlockTags.f_13030_)
                || state.m_204336_(BlockTags.f_13103_)
                || state.m_204336_(BlockTags.f_13036_)
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_)
                || state.m_204336_(BlockTags.f_13032_)
                || state.m_204336_(BlockTags.f_13038_)
                || state.m_204336_(BlockTags.f_13089_)
                || state.m_204336_(BlockTags.f_215838_)
                || state.m_204336_(BlockTags.f_260523_)
                || state.m_204336_(BlockTags.f_13093_)
                || state.m_204336_(BlockTags.f_13099_)
                || state.m_204336_(BlockTags.f_13091_)
                || state.m_204336_(Tags.Blocks.GLASS)
                || state.m_204336_(Tags.Blocks.GLASS_PANES)
                || state.m_204336_(Tags.Blocks.COBBLESTONE)
                || state.m_60713_(Blocks.f_50076_)
                || state.m_60713_(Blocks.f_50155_)
                || state.m_60713_(Blocks.f_50081_)
                || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50681_)
                || state.m_60713_(Blocks.f_50091_)
                || state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50618_)
                || state.m_60713_(Blocks.f_50094_)
                || state.m_60713_(Blocks.f_50078_);
    }

    /** Whether any leaves within one block of the log are natural, not persistent. */
    private static boolean touchesLeaves(ServerLevel level, BlockPos log) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // This 3x3x3 box includes the log itself, which is not leaves and so never
                    // matches.
                    BlockState near = level.m_8055_(log.m_7918_(dx, dy, dz));
                    // Leaves without the persistence property never count, whatever their tag.
                    if (near.m_204336_(BlockTags.f_13035_)
                            && near.m_61138_(LeavesBlock.f_54419_)
                            && !near.m_61143_(LeavesBlock.f_54419_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean placed(ServerLevel level, BlockPos pos) {
        return PlacedLedger.of(level).isPlaced(pos);
    }

    private static boolean holds(Player wright, ItemStack tool) {
        for (int i = 0; i < wright.m_150109_().m_6643_(); i++) {
            if (wright.m_150109_().m_8020_(i) == tool) {
                return true;
            }
        }
        return false;
    }

    /** Advances every run by one block per server tick. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs advance only in the END phase, so each run takes one block per server tick.
        if (event.phase != TickEvent.Phase.END || TAKES.isEmpty()) {
            return;
        }
        // The loop walks a copy because finished runs are removed from TAKES while it runs.
        for (Take take : List.copyOf(TAKES)) {
            if (!step(take)) {
                TAKES.remove(take);
            }
        }
    }

    /** Takes the next block of a run; false once the run is over. */
    private static boolean step(Take take) {
        ServerPlayer wright = take.wright;
        // A player who is removed or has left the run's level ends the run.
        if (wright.m_213877_() || wright.m_9236_() != take.level) {
            return false;
        }

        // Unloaded, changed or placed blocks are skipped within the same tick without cost, so
        // each tick advances to a block that can really be broken.
        while (!take.left.isEmpty()) {
            // The run stops once the tool leaves the inventory or its charge can't pay.
            if (!holds(wright, take.tool) || Aura.charge(take.tool) < take.cost) {
                return false;
            }
            BlockPos pos = take.left.poll();
            if (!take.level.m_46749_(pos)) {
                continue;
            }
            BlockState state = take.level.m_8055_(pos);
            // Skip blocks that changed or were placed since the run was gathered.
            if (!take.same.test(state) || placed(take.level, pos)) {
                continue;
            }

            // A refused break ends the run.
            Outcome outcome = takeOne(take, pos, state);
            // TAKEN and TAKEN_ELSEWHERE both fall through to payment; only REFUSED stops the run.
            if (outcome == Outcome.REFUSED) {
                return false;
            }
            pay(take, pos);
            // True only while blocks remain, so the run is dropped in the very tick its last block
            // falls.
            return !take.left.isEmpty();
        }
        return false;
    }

    /** How one break attempt came out. */
    private enum Outcome {
        TAKEN,
        TAKEN_ELSEWHERE,
        REFUSED
    }

    /**
     * Breaks one block as the player's own break would: the interaction check, a
     * break event on the bus, then removal with drops and experience from the
     * tool's copy.
     */
    private static Outcome takeOne(Take take, BlockPos pos, BlockState state) {
        ServerLevel level = take.level;
        ServerPlayer wright = take.wright;

        // Failing the interaction check is treated like a cancelled event: the run ends.
        if (!level.m_7966_(wright, pos)) {
            return Outcome.REFUSED;
        }
        BlockEvent.BreakEvent asked = new BlockEvent.BreakEvent(level, pos, state, wright);
        // The flag must be cleared even when a listener throws; left set, every later break in the
        // game would be ignored by this class's own listeners.
        taking = true;
        boolean cancelled;
        try {
            cancelled = MinecraftForge.EVENT_BUS.post(asked);
        } finally {
            taking = false;
        }
        // A cancelled event with the block gone counts as taken by someone else; step pays for
        // that exactly as for its own break.
        if (cancelled) {
            // If the block is still there the break was refused; otherwise something
            // else already took it.
            return take.same.test(level.m_8055_(pos)) ? Outcome.REFUSED : Outcome.TAKEN_ELSEWHERE;
        }

        // The block entity is read before removal, while it still exists, so the drops can use it.
        BlockEntity entity = level.m_7702_(pos);
        // If removal fails there are no drops, no experience and no payment.
        if (!level.m_46953_(pos, false, wright)) {
            return Outcome.REFUSED;
        }

        // Drops and experience use the snapshot taken when the run was queued, not the live tool.
        boolean harvest = !state.m_60834_() || take.kept.m_41735_(state);
        if (!wright.m_7500_() && harvest) {
            state.m_60734_().m_6240_(level, wright, pos, state, entity, take.kept);
            int experience = state.getExpDrop(level, level.f_46441_, pos,
                    take.kept.getEnchantmentLevel(net.minecraft.world.item.enchantment.Enchantments.f_44987_),
                    take.kept.getEnchantmentLevel(net.minecraft.world.item.enchantment.Enchantments.f_44985_));
            if (experience > 0) {
                state.m_60734_().m_49805_(level, pos, experience);
            }
        }
        if (state.m_204336_(BlockTags.f_13088_)) {
            PiglinAi.m_34873_(wright, false);
        }
        return Outcome.TAKEN;
    }

    /** Charges the tool, teaches the player and plays the effect for one taken block. */
    private static void pay(Take take, BlockPos pos) {
        take.taken++;
        AuraObjects.spend(take.wright, take.tool, take.cost);
        take.lesson.accept(take.wright);

        // The effect points away from the first block, or straight up when there is no
        // direction to take.
        Vec3 away = Vec3.m_82512_(pos).m_82546_(Vec3.m_82512_(take.from));
        // The direction falls back to straight up when the block sits on the first one. A squared
        // length under 1.0E-6 counts as zero.
        Sfx.vfx(take.level, take.fx,
                Vec3.m_82512_(pos),
                away.m_82556_() < 1.0E-6D ? new Vec3(0.0, 1.0, 0.0) : away,
                1.0F);
    }

    /** Whether any run is still in progress in this level. */
    public static boolean busy(ServerLevel level) {
        // True while any run in this level is queued, even one whose player can no longer
        // continue; such a run is cleared on its next tick.
        for (Take take : TAKES) {
            if (take.level == level) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /**
     * These fields are static and outlive a server, so they are reset here so a later server in
     * the same process starts empty.
     */
    public static void forgetAll() {
        TAKES.clear();
        taking = false;
        breaking = null;
        breakingPlaced = false;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player who = event.getEntity();
        // Runs are matched by player reference, so only this player's runs are dropped; the others
        // keep going.
        TAKES.removeIf(take -> take.wright == who);
    }
}
