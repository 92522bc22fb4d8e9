package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Toil;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Folded Room · 「折迭之室」— a door that opens where the wright faces
 * and leads into the wright's own plot of a shared room dimension. The
 * plot's shell is built on first use and kept in saved data.
 *
 * Crossing works both ways: a body arriving carries a settle window in
 * which the next crossing is ignored, so arriving does not move it
 * again. Inside, stepping into the doorway carries a player back to
 * where they entered, or to their spawn when that is unknown.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class FoldedRoom {

    private FoldedRoom() {}

    /** Ink colour of the rite's impact. */
    public static final int INK = -1516352;

    /** 「FOLDED」the one room dimension. */
    public static final ResourceKey<Level> FOLDED = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("inkwright", "folded"));

    public static final int WIDE = 16;
    public static final int HIGH = 8;
    /** 「open」how long a threshold stands once cast. */
    public static final int OPEN = 30 * 20;
    /** 「open」the short beat before anything may cross (the rite's hold). */
    static final int OPENING = 20;
    static final double TOUCH = 5D;
    /** 「plots」spacing along +x. */
    public static final int SPACING = 64;
    /** 「floor」the shell's lowest row (y = floor). */
    public static final int FLOOR = 64;
    /** 「settle」ticks a body is free of its own return step. */
    static final int SETTLE = 2 * 20;
    /** Persistent-data key — where an entrant steps back out. */
    private static final String FROM = "inkwright." + "folded_from";

    /** One standing threshold. */
    record Door(UUID owner, ResourceKey<Level> dimension, Vec3 at, Vec3 facing,
                AABB box, long opens, long closes, int handle, int plot) {}

    /** The standing thresholds. */
    private static final List<Door> DOORS = new ArrayList<>();

    /** 「settling」bodies spared their return step until the stored tick. */
    private static final Map<UUID, Long> SETTLING = new HashMap<>();

    /** Restart discipline: handles were minted by a process that is gone. */
    public static void forgetAll() {
        // Doors and settle windows live only in memory; only the plot ledger is saved.
        DOORS.clear();
        SETTLING.clear();
    }

    /** The number of standing thresholds. */
    public static int doors() { return DOORS.size(); }

    /** One owner's door position, or null. */
    public static Vec3 doorOf(java.util.UUID owner) {
        for (Door door : DOORS) {
            if (door.owner().equals(owner)) return door.at();
        }
        return null;
    }

    /** The room dimension, or null when it is missing. */
    public static ServerLevel roomLevel(MinecraftServer server) {
        return server.m_129880_(FOLDED);
    }

    /** 「origin」a plot's corner at floor height. */
    public static BlockPos origin(int plot) {
        return new BlockPos(plot * SPACING, FLOOR, 0);
    }

    /** 「arrival」where a carried body appears — just inside the door. */
    public static Vec3 arrival(int plot) {
        BlockPos o = origin(plot);
        // Door column centre (local x 8), first air row, two blocks in from the doorway. Plot 1
        // gives (72.5, 65, 2.5), which is outside the doorway cell, so arriving never triggers the
        // way out.
        return new Vec3(o.m_123341_() + WIDE / 2 + 0.5, FLOOR + 1, 2.5);
    }

    /** Every wright has a plot, built yet or not. */
    public static int plotOf(MinecraftServer server, UUID wright) {
        return Plots.of(server).plotOf(wright);
    }

    // ---- opening ----

    /**
     * Open a threshold where the wright faces: against a wall hit within
     * five blocks, or two blocks ahead otherwise. A prior door of the same
     * wright shuts first.
     */
    public static void open(ServerLevel level, Player caster, Vec3 at) {
        MinecraftServer server = level.m_7654_();
        ServerLevel room = roomLevel(server);
        // Returns before any plot is built or any door is replaced.
        if (level.m_46472_().equals(FOLDED) || room == null) {
            Ultimates.spare(caster);
            Passage.say(caster, room == null
                    ? "message.inkwright.folded_room.missing"
                    : "message.inkwright.folded_room.inside");
            return;
        }
        Plots plots = Plots.of(server);
        int plot = plots.plotOf(caster.m_20148_());
        if (!plots.built(plot)) build(room, plots, plot);

        // Each wright's earlier doors are removed before the new one is added, so an owner has at
        // most one door and doorOf finds that one.
        Iterator<Door> it = DOORS.iterator();
        while (it.hasNext()) {
            Door old = it.next();
            if (old.owner().equals(caster.m_20148_())) { it.remove(); shut(server, old); }
        }

        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(5.0)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 facing;
        Vec3 foot;
        // Floor and ceiling hits are excluded and fall to the ahead branch. A wall face's normal
        // points back out of the wall, so the door stands in the cell in front of it.
        if (hit.m_6662_() == HitResult.Type.BLOCK
                && hit.m_82434_().m_122434_() != Direction.Axis.Y) {
            Direction face = hit.m_82434_();
            facing = new Vec3(face.m_122429_(), 0, face.m_122431_());
            BlockPos cell = hit.m_82425_().m_121945_(face);
            foot = Passage.standable(level, new Vec3(
                    cell.m_123341_() + 0.5, caster.m_20186_(), cell.m_123343_() + 0.5));
        } else {
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
            // Looking straight up or down leaves no horizontal part; +z is used then. facing is
            // the look reversed, so the door faces the caster.
            flat = flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
            facing = flat.m_82490_(-1);
            foot = Passage.standable(level, caster.m_20182_().m_82549_(flat.m_82490_(2)));
        }
        Vec3 across = new Vec3(-facing.f_82481_, 0, facing.f_82479_);
        // The box is 1 block across, 0.9 deep and 2 high from the foot. Example: facing (0,0,1)
        // gives across (-1,0,0), so the box spans x ±0.5, z ±0.45 and y foot..foot+2.
        AABB box = new AABB(
                foot.m_82549_(across.m_82490_(0.5)).m_82549_(facing.m_82490_(0.45)),
                foot.m_82546_(across.m_82490_(0.5)).m_82546_(facing.m_82490_(0.45))
                        .m_82520_(0, 2, 0));

        long now = level.m_46467_();
        // Bit 29 is always set, so a handle is never zero. Example: tick 1000 and entity id 5 give
        // 131000 + 155 = 131155, then OR 0x20000000. The int cast wraps on large ticks, which
        // changes the value but keeps the bit.
        int handle = (int) (now * 131 + caster.m_19879_() * 31) | 0x20000000;
        Door door = new Door(caster.m_20148_(), level.m_46472_(), foot, facing, box,
                now + OPENING, now + OPEN, handle, plot);
        DOORS.add(door);

        // the rite itself: the door figure and an impact burst at its foot.
        try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
            Sfx.vfx(level, "fig_folded_room_door", foot, facing, 1F, handle);
            Sfx.impact(level, foot, Screen.Impact.STRIKE, 16, INK);
        }
        level.m_5594_(null, BlockPos.m_274446_(foot),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 1.4F, 0.6F);
        Passage.say(caster, "message.inkwright.folded_room.open", 30);
    }

    /** The shut: the door figure ends and the close plays. */
    private static void shut(MinecraftServer server, Door door) {
        ServerLevel level = server.m_129880_(door.dimension());
        if (level == null) return;
        try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
            Sfx.vfxKill(level, door.at(), "fig_folded_room_door", door.handle());
            Sfx.vfx(level, "fig_folded_room_close", door.at(), door.facing(), 1F);
        }
        level.m_5594_(null, BlockPos.m_274446_(door.at()),
                SoundEvents.f_11714_, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    // ---- the shell ----

    /** Queue a plot's shell for building, then mark it built. */
    static void build(ServerLevel room, Plots plots, int plot) {
        BlockPos o = origin(plot);
        List<BlockPos> cells = new ArrayList<>();
        for (int x = 0; x <= WIDE + 1; x++) {
            for (int z = -1; z <= WIDE + 1; z++) {
                for (int y = 0; y <= HIGH + 1; y++) {
                    BlockPos pos = o.m_7918_(x, y, z);
                    if (shellAt(pos)) cells.add(pos);
                }
            }
        }
        // The shell always yields cells, so this list is never empty here.
        BlockPos last = cells.get(cells.size() - 1);
        Toil.over(room, cells.iterator(), 512, pos -> {
            room.m_46597_(pos, shellBlock(pos));
            if (pos.equals(last)) plots.markBuilt(plot);
        });
        // Marks the plot built as soon as the cells are queued, so a second cast before the last
        // cell is placed does not queue the shell again. markBuilt is a no-op on a plot already
        // marked, so the later call from the last cell only repeats it.
        plots.markBuilt(plot);
    }

    /** Plot-local coordinates, or null outside every shell. */
    private static int[] local(BlockPos pos) {
        // floorDiv keeps negative x out of plot 0: x = -1 gives plot -1 and is rejected below.
        // Example: x = 70 gives plot 1, local x 6.
        int plot = Math.floorDiv(pos.m_123341_(), SPACING);
        int x = pos.m_123341_() - plot * SPACING;
        int y = pos.m_123342_() - FLOOR;
        int z = pos.m_123343_();
        // A shell spans local x 0..17, z -1..17 and y 0..9, so with 64-block spacing neighbouring
        // shells never touch.
        if (plot < 0 || x < 0 || x > WIDE + 1 || z < -1 || z > WIDE + 1
                || y < 0 || y > HIGH + 1) return null;
        return new int[]{plot, x, y, z};
    }

    /** Is this a shell block — the south wall keeps the one-block door. */
    static boolean shellAt(BlockPos pos) {
        int[] l = local(pos);
        if (l == null) return false;
        int x = l[1], y = l[2], z = l[3];
        // The layer at z = -1 holds only the two blocks behind the doorway, so the door is a
        // recess with a back and not an opening to the outside.
        if (z == -1) return x == WIDE / 2 && (y == 1 || y == 2); // sealed from outside
        if (doorway(x, y, z)) return false;
        // Interior is x 1..16, z 1..16 and y 1..8. In plot 0 the floor is world y 64, the air is
        // 65..72 and the ceiling is 73.
        boolean inside = x >= 1 && x <= WIDE && z >= 1 && z <= WIDE
                && y >= 1 && y <= HIGH;
        return !inside; // the whole rim, ceiling and floor included — sealed
    }

    private static boolean doorway(int x, int y, int z) {
        return z == 0 && x == WIDE / 2 && (y == 1 || y == 2);
    }

    private static BlockState shellBlock(BlockPos pos) {
        // Only called for cells that already passed shellAt, so l is not null.
        int[] l = local(pos);
        int x = l[1], y = l[2], z = l[3];
        // && binds tighter than ||: the frame is the columns beside the doorway (x 7 and 9, y
        // 1..3) plus the lintel above it (x 8, y 3), all on z = 0.
        boolean frame = z == 0 && ((x == WIDE / 2 - 1 || x == WIDE / 2 + 1)
                && y >= 1 && y <= 3 || x == WIDE / 2 && y == 3);
        return frame ? Blocks.f_50471_.m_49966_()
                : Blocks.f_50542_.m_49966_();
    }

    /** Standing in the door's one block — the carry-out trigger. */
    private static boolean inDoorway(Entity body) {
        int[] l = local(body.m_20183_());
        return l != null && doorway(l[1], l[2], l[3]);
    }

    // ---- ticking ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (!DOORS.isEmpty()) tickDoors(server);
        ServerLevel room = roomLevel(server);
        if (room != null && !room.m_6907_().isEmpty()) tickRoom(server, room);
        if (!SETTLING.isEmpty() && server.m_129783_().m_46467_() % 200 == 0) {
            long now = server.m_129783_().m_46467_();
            // Pruned only every 200 overworld ticks. Expired entries are harmless meanwhile, since
            // settling compares against the current tick.
            SETTLING.values().removeIf(until -> until < now);
        }
    }

    /** Thresholds: cross into the room, or quietly fold shut at OPEN. */
    private static void tickDoors(MinecraftServer server) {
        ServerLevel room = roomLevel(server);
        Iterator<Door> it = DOORS.iterator();
        List<Door> closed = new ArrayList<>();
        while (it.hasNext()) {
            Door door = it.next();
            ServerLevel level = server.m_129880_(door.dimension());
            // A door whose dimension or room is gone is dropped without the close effects.
            if (level == null || room == null) { it.remove(); continue; }
            long now = level.m_46467_();
            if (now >= door.closes()) {
                it.remove();
                closed.add(door);
                continue;
            }
            // Nothing crosses during the opening beat, or while the block at the door is not
            // loaded.
            if (now < door.opens() || !level.m_46749_(BlockPos.m_274446_(door.at()))) {
                continue;
            }
            for (Entity body : level.m_6249_((Entity) null, door.box(),
                    FoldedRoom::mayCross)) {
                if (settling(body, server)) continue;
                carryIn(level, room, door, body);
            }
        }
        // Shutting runs after the walk, once the closed doors are off the list.
        for (Door door : closed) shut(server, door);
    }

    /** What crosses a threshold: items, and living bodies that are neither
     * hostile nor bosses — alive, unmounted and not spectating. */
    private static boolean mayCross(Entity body) {
        if (!body.m_6084_() || body.m_20159_() || body.m_20160_()
                || body.m_5833_()) return false;
        if (body instanceof ItemEntity) return true;
        return body instanceof LivingEntity living && !(living instanceof Enemy)
                && !Passage.boss(body);
    }

    private static boolean settling(Entity body, MinecraftServer server) {
        Long until = SETTLING.get(body.m_20148_());
        return until != null && server.m_129783_().m_46467_() < until;
    }

    private static void settle(Entity body, MinecraftServer server) {
        SETTLING.put(body.m_20148_(), server.m_129783_().m_46467_() + SETTLE);
    }

    /** Pull a body in; a player remembers where to step back out. */
    private static void carryIn(ServerLevel level, ServerLevel room, Door door, Entity body) {
        if (body instanceof ServerPlayer player) {
            // The exit spot is 1.5 blocks in front of the door, outside its 0.45-deep box.
            Vec3 out = Passage.standable(level,
                    door.at().m_82549_(door.facing().m_82490_(1.5)));
            CompoundTag from = new CompoundTag();
            from.m_128359_("dim", level.m_46472_().m_135782_().toString());
            from.m_128347_("x", out.f_82479_);
            from.m_128347_("y", out.f_82480_);
            from.m_128347_("z", out.f_82481_);
            from.m_128350_("yaw", (float) Math.toDegrees(
                    Math.atan2(-door.facing().f_82479_, door.facing().f_82481_)));
            player.getPersistentData().m_128365_(FROM, from);
        }
        Vec3 in = arrival(door.plot());
        if (!(body instanceof Player)) {
            // scattered, never stacked: a spare spot in the room, not the step.
            in = in.m_82520_((level.f_46441_.m_188500_() - 0.5) * 6, 0,
                    1.5 + level.f_46441_.m_188500_() * 4);
        }
        try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
            Sfx.vfx(level, "fig_folded_room_step", door.at(), door.facing(), 1F);
        }
        // load the arrival chunk before the carry
        room.m_6325_(BlockPos.m_274446_(in).m_123341_() >> 4,
                BlockPos.m_274446_(in).m_123343_() >> 4);
        Entity there = Passage.carry(body, room, in, 0F);
        if (there == null) return;
        // The settle window goes on the entity returned by the carry, keyed by its UUID.
        settle(there, room.m_7654_());
        try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
            Sfx.vfx(room, "fig_folded_room_step", in, new Vec3(0, 0, 1), 1F);
        }
        room.m_5594_(null, BlockPos.m_274446_(in),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 1F, 1.2F);
    }

    /** The room: no exhaustion, a net below the floor, and the doorway out. */
    private static void tickRoom(MinecraftServer server, ServerLevel room) {
        // A copy is walked because carrying a player moves them out of this list while it is being
        // walked.
        for (ServerPlayer player : List.copyOf(room.m_6907_())) {
            player.m_36324_().m_150378_(0.0F); // exhaustion cleared while inside
            // below the floor: back to the arrival spot of the plot.
            if (player.m_20186_() < FLOOR - 4.0) {
                // Below y 60 the plot is taken from x: x = 130.7 gives plot 2. It is clamped at 0.
                int plot = Math.max(0, Math.floorDiv((int) Math.floor(player.m_20185_()), SPACING));
                Passage.carry(player, room, arrival(plot), 0F);
                continue;
            }
            if (inDoorway(player) && !settling(player, server)) {
                carryOut(server, room, player);
            }
        }
    }

    /** Return the soul to where they stood when they stepped in. */
    static void carryOut(MinecraftServer server, ServerLevel room, ServerPlayer player) {
        CompoundTag from = player.getPersistentData().m_128469_(FROM);
        ServerLevel back = null;
        Vec3 to = null;
        float yaw = player.m_146908_();
        // Tag type 8 is a string. Without "dim" there is no entry point, and a stored dimension
        // that no longer exists also leads to the spawn fallback.
        if (from.m_128425_("dim", 8)) {
            back = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(from.m_128461_("dim"))));
            to = new Vec3(from.m_128459_("x"), from.m_128459_("y"), from.m_128459_("z"));
            yaw = from.m_128457_("yaw");
        }
        if (back == null) {
            // no known entry point: step out at the respawn point, or
            // the world spawn when there is none.
            back = server.m_129880_(player.m_8963_());
            BlockPos spawn = player.m_8961_();
            if (back == null || spawn == null) {
                back = server.m_129783_();
                spawn = back.m_220360_();
            }
            to = Passage.standable(back, Vec3.m_82539_(spawn));
        }
        try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
            Sfx.vfx(room, "fig_folded_room_step", player.m_20182_(),
                    new Vec3(0, 0, -1), 1F);
        }
        // The entry point is used once: a later step out with no new entry goes to spawn.
        player.getPersistentData().m_128473_(FROM);
        Entity there = Passage.carry(player, back, to, yaw);
        if (there != null) {
            // The settle window keeps a door standing at the exit from carrying the player
            // straight back in for 40 ticks.
            settle(there, server);
            try (Sfx.As as = Sfx.as(UltimateFiguresA.FOLDED_ROOM)) {
                Sfx.vfx(back, "fig_folded_room_step", to, new Vec3(0, 0, 1), 1F);
            }
        }
    }

    // ---- the walls hold (room events only) ----

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(FOLDED) && shellAt(event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(FOLDED)) {
            // Only shell cells are spared; other blocks in the room still go.
            event.getAffectedBlocks().removeIf(FoldedRoom::shellAt);
        }
    }

    /** Doors and settle windows do not outlive the server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /**
     * The plot ledger: wright → plot, and which plots are built.
     */
    public static final class Plots extends SavedData {

        private static final String NAME = "inkwright_folded_rooms";

        private final Map<UUID, Integer> plots = new HashMap<>();
        private final Set<Integer> built = new HashSet<>();
        private int next;

        static Plots of(MinecraftServer server) {
            // The ledger is stored with the overworld's saved data, created empty when none
            // exists.
            return server.m_129783_().m_8895_()
                    .m_164861_(Plots::load, Plots::new, NAME);
        }

        int plotOf(UUID wright) {
            Integer plot = plots.get(wright);
            if (plot == null) {
                // Plot numbers only count up and are never reused, even when a wright's entry is
                // gone.
                plot = next++;
                plots.put(wright, plot);
                m_77762_();
            }
            return plot;
        }

        boolean built(int plot) { return built.contains(plot); }

        void markBuilt(int plot) {
            if (built.add(plot)) m_77762_();
        }

        static Plots load(CompoundTag tag) {
            Plots plots = new Plots();
            plots.next = tag.m_128451_("next");
            // Type 10 reads the list as compound tags.
            ListTag list = tag.m_128437_("plots", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.m_128728_(i);
                plots.plots.put(one.m_128342_("wright"), one.m_128451_("plot"));
                // The built flag is kept per owner entry, so a plot counts as built only if some
                // wright still owns it.
                if (one.m_128471_("built")) plots.built.add(one.m_128451_("plot"));
            }
            return plots;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("next", next);
            ListTag list = new ListTag();
            for (Map.Entry<UUID, Integer> one : plots.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("wright", one.getKey());
                entry.m_128405_("plot", one.getValue());
                entry.m_128379_("built", built.contains(one.getValue()));
                list.add(entry);
            }
            tag.m_128365_("plots", list);
            return tag;
        }
    }
}
