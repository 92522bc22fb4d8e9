/*
 * Builds and manages one themed room per bonded spirit kind inside the shared mind level, and
 * keeps one non-hostile projection of the spirit in it while its owner visits. The visit method
 * checks the bond record, builds the room once, moves the player in, records the visit on the
 * player and reuses or spawns the projection. The presence map, the tick handler and the join and
 * leave handlers keep at most one cached projection per owner per level and remove it once the
 * visit no longer holds. The remaining event handlers cancel block breaking, placing, most block
 * use and explosion damage in the mind level, and all damage and drops for projections.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.entity.AuctioneerEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.meditation.MindArchive;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.meditation.RiddleDoorBlock;
import dev.evrevik.inkwright.common.meditation.Riddles;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpiritMindRooms {
    /**
     * Keys into persistent entity data: VISIT holds the player's current visit as a tag with Bond
     * and Kind, and PROJECTION marks a mob as a spirit projection.
     */
    public static final String VISIT = "InkwrightMindVisit", PROJECTION = "InkwrightMindProjection";
    /**
     * The index of each kind fixes where its room sits in origin, so reordering this list moves
     * every existing room; new kinds should only be appended.
     */
    public static final List<String> KINDS = List.of("auctioneer", "debt_collector", "thornbound_duelist", "redactor", "siege_cantor");
    /**
     * Per level, owner UUID to that owner's live projection; both the level keys and the mob
     * references are weak.
     */
    private static final Map<ServerLevel, Map<UUID, WeakReference<Mob>>> PRESENCES =
        new WeakHashMap<>();
    /**
     * Lazily creates the owner map for a level, so callers never see null.
     */
    private static Map<UUID, WeakReference<Mob>> presences(ServerLevel level) {
        return PRESENCES.computeIfAbsent(level, l -> new HashMap<>());
    }
    private SpiritMindRooms() {}

    /**
     * Kinds outside the list fall back to "Inner mind" rather than throwing.
     */
    public static String title(String kind) { return switch (kind) { case "auctioneer" -> "The Gilded Auctionhouse"; case "debt_collector" -> "The Vault of Unpaid Promises"; case "thornbound_duelist" -> "The Crownbranch Garden"; case "redactor" -> "The Unfinished Library"; case "siege_cantor" -> "The Hall of Resonance"; default -> "Inner mind"; }; }

    /**
     * Rooms lie on a three-wide grid spaced 48 apart from the player's archive origin. For
     * example, siege_cantor has index 4, giving column 1 and row 1, so the arguments are 96, 0,
     * 96. Unknown kinds throw, so callers must check KINDS first.
     */
    public static BlockPos origin(UUID player, String kind) {
        int i = KINDS.indexOf(kind);
        if (i < 0) throw new IllegalArgumentException("Unknown spirit room");
        return MindArchive.origin(player).m_7918_(48 + i % 3 * 48, 0, 48 + i / 3 * 48);
    }

    /**
     * Puts the player at x 10.5, height 64, z 4.5 from the origin, on the floor at y 63 and just
     * in front of the meditation mat at (10, 64, 2).
     */
    public static Vec3 spawn(BlockPos o) { return new Vec3(o.m_123341_() + 10.5, 64, o.m_123343_() + 4.5); }

    /**
     * Matches the box that build fills: a 21 by 27 footprint from the origin and heights 63
     * through 75, with the upper bounds exclusive.
     */
    public static boolean contains(BlockPos o, Vec3 p) { return p.f_82479_ >= o.m_123341_() && p.f_82479_ < o.m_123341_() + 21 && p.f_82481_ >= o.m_123343_() && p.f_82481_ < o.m_123343_() + 27 && p.f_82480_ >= 63 && p.f_82480_ < 76; }

    /**
     * True only in the mind level, and then if any of three cases holds: the player owns a trial
     * arena, the player stands near their archive spawn, or the player is on a recorded visit
     * inside that bond's room or arena.
     */
    public static boolean ownsRoom(ServerPlayer p) {
        if (!MindSpace.isMind(p.m_9236_())) return false;
        if (SpiritTrials.ownsArena(p)) return true;
        // A squared distance under 400 means within 20 blocks of the archive spawn.
        if (p.m_20182_().m_82557_(MindArchive.spawn(MindArchive.origin(p.m_20148_()))) < 400) return true;
        // A player with no visit tag gets an empty tag here, so the Bond check fails.
        var t = p.getPersistentData().m_128469_(VISIT);
        if (!t.m_128403_("Bond")) return false;
        var r = SpiritBonds.getRecord(p, t.m_128342_("Bond"));
        // KINDS.contains is checked before origin, which would otherwise throw on an unknown kind.
        return r != null && live(r.m_128461_("State")) && KINDS.contains(SpiritResonance.kind(r)) && (contains(origin(p.m_20148_(), SpiritResonance.kind(r)), p.m_20182_()) || SpiritTrials.arenaContains(origin(p.m_20148_(), SpiritResonance.kind(r)), p.m_20182_()));
    }

    /**
     * Only PACTED and SEALED bonds may open a room; any other state, including an empty one, is
     * rejected.
     */
    private static boolean live(String state) { return state.equals("PACTED") || state.equals("SEALED"); }

    /**
     * Returns false without side effects until MindSpace.enterRoom succeeds. After that it always
     * returns true, even if no projection could be spawned.
     */
    public static boolean visit(ServerPlayer p, UUID bond) {
        var r = SpiritBonds.getRecord(p, bond);
        if (r == null || !live(r.m_128461_("State")) || !KINDS.contains(SpiritResonance.kind(r))) return false;
        // From inside the mind level, a visit may only start while the player stands in space they
        // own.
        if (MindSpace.isMind(p.m_9236_()) && !ownsRoom(p)) return false;
        if (TruthSpace.isTruth(p.m_9236_())) return false;
        ServerLevel mind = p.f_8924_.m_129880_(MindSpace.MIND);
        if (mind == null) return false;
        String kind = SpiritResonance.kind(r);
        BlockPos o = origin(p.m_20148_(), kind);
        // The room is built before the player is moved, so they never land in an unbuilt area;
        // build skips rooms already finished.
        build(mind, o, kind);
        if (!MindSpace.enterRoom(p.m_284548_(), p, spawn(o))) return false;

        // Riddle state is reset and the visit is recorded only after the move succeeds, so a
        // failed entry leaves the earlier visit untouched.
        Riddles.clear(p);
        var tag = new CompoundTag();
        tag.m_128362_("Bond", bond);
        tag.m_128359_("Kind", kind);
        p.getPersistentData().m_128365_(VISIT, tag);
        Mob found = null;
        // The cached projection is kept only if it belongs to this bond and stands inside the
        // target room; a cached mob for another bond or elsewhere has m_146870_ called on it.
        var cached = presences(mind).get(p.m_20148_());
        if (cached != null) {
            Mob m = cached.get();
            if (m != null && !m.m_213877_()) {
                if (bond.equals(m.getPersistentData().m_128342_("MindBond")) && contains(o, m.m_20182_())) found = m;
                else m.m_146870_();
            }
        }
        // The entities are copied into a list before the loop, which calls m_146870_ on some of
        // them.
        var all = new ArrayList<Entity>();
        mind.m_8583_().forEach(all::add);
        // Of this owner's projections, the first that matches the bond and room is kept if none
        // was found yet; every other one gets m_146870_. Two matching projections and no cache,
        // for example, leave the first and remove the second.
        for (var e : all) if (e instanceof Mob m && !m.m_213877_() && isProjection(m)
                && p.m_20148_().equals(m.getPersistentData().m_128342_("MindOwner")) && m != found)
            if (found == null && bond.equals(m.getPersistentData().m_128342_("MindBond")) && contains(o, m.m_20182_())) found = m;
            else m.m_146870_();
        // Nothing usable was found, so a fresh mob of the type named in the record's Kind is
        // created; unknown types or non-Mob entities spawn nothing.
        if (found == null) {
            var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(r.m_128461_("Kind")));
            if (type != null && type.m_20615_(mind) instanceof Mob m) {
                // The UUID is derived from owner and bond, so respawning a projection for the same
                // pair always yields the same UUID.
                m.m_20084_(UUID.nameUUIDFromBytes(("inkwright:mind:" + p.m_20148_() + ":" + bond).getBytes(StandardCharsets.UTF_8)));
                m.getPersistentData().m_128379_(PROJECTION, true);
                m.getPersistentData().m_128362_("MindOwner", p.m_20148_());
                m.getPersistentData().m_128362_("MindBond", bond);
                m.m_21557_(true);
                m.m_20331_(true);
                m.m_20225_(true);
                m.m_21530_();
                m.m_6593_(Component.m_237113_(r.m_128461_("Name")));
                m.m_20340_(true);
                // Placed at height 65 on the raised dais that build lays at z 20 to 23, facing yaw
                // 180 back toward the player's spawn.
                m.m_7678_(o.m_123341_() + 10.5, 65, o.m_123343_() + 21.5, 180f, 0);
                m.m_5616_(180f);
                if (m instanceof AuctioneerEntity a) a.companionPose(false);
                if (m instanceof SuppliedSpiritEntity s) s.companionPose(false);
                // The cache is updated only when the level accepts the mob.
                if (mind.m_7967_(m)) presences(mind).put(p.m_20148_(), new WeakReference<>(m));
                else {
                    var ref = presences(mind).get(p.m_20148_());
                    if (ref != null && ref.get() == m) presences(mind).remove(p.m_20148_());
                }
            }
        }
        p.m_5661_(Component.m_237113_(title(kind) + " — approach the spirit to speak. J returns to your body."), false);
        return true;
    }

    /**
     * Reads the PROJECTION flag; mobs without it read as false.
     */
    public static boolean isProjection(Entity e) { return e.getPersistentData().m_128471_(PROJECTION); }

    /**
     * Re-caches projections loaded with their level, keyed by the owner stored on the mob.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel l && e.getEntity() instanceof Mob m && isProjection(m) && m.getPersistentData().m_128403_("MindOwner"))
            presences(l).put(m.getPersistentData().m_128342_("MindOwner"), new WeakReference<>(m));
    }

    /**
     * Drops the cache entry only if it still points at this mob, so a newer projection for the
     * same owner stays cached.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel l && e.getEntity() instanceof Mob m && isProjection(m) && m.getPersistentData().m_128403_("MindOwner")) {
            UUID owner = m.getPersistentData().m_128342_("MindOwner");
            var ref = presences(l).get(owner);
            if (ref != null && ref.get() == m) presences(l).remove(owner);
        }
    }

    /**
     * Projections can't be hurt and leave no drops.
     */
    @SubscribeEvent public static void damage(LivingAttackEvent e) { if (isProjection(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void drops(LivingDropsEvent e) { if (isProjection(e.getEntity())) e.getDrops().clear(); }

    /**
     * Keeps each projection in place and removes it once its visit no longer holds.
     */
    @SubscribeEvent
    public static void presence(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob m) || !(m.m_9236_() instanceof ServerLevel level) || !isProjection(m))
            return;
        // A projection without owner or bond data can never be validated, so it is removed at
        // once.
        if (!m.getPersistentData().m_128403_("MindOwner") || !m.getPersistentData().m_128403_("MindBond"))
            m.m_146870_();
        else {
            // Target and motion are cleared every tick, before the throttle, so the mob never
            // wanders between checks.
            m.m_6710_(null);
            m.m_20256_(Vec3.f_82478_);
            // The costlier owner checks run once every 20 ticks.
            if (m.f_19797_ % 20 != 0) return;
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(m.getPersistentData().m_128342_("MindOwner"));
            // Removed if the owner is offline, in another level, outside owned space, not on a
            // visit, or visiting a different bond.
            if (p == null || p.m_9236_() != level || !ownsRoom(p) || !p.getPersistentData().m_128469_(VISIT).m_128403_("Bond")
                    || !m.getPersistentData().m_128342_("MindBond").equals(
                    p.getPersistentData().m_128469_(VISIT).m_128342_("Bond"))) m.m_146870_();
        }
    }

    /**
     * Turns right-clicking a projection into the resonance TALK action.
     */
    @SubscribeEvent
    public static void talk(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isProjection(event.getTarget())) return;
        // Every interaction with a projection is cancelled and reported as success, so a click
        // never falls through to the mob's own handling.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        var t = event.getTarget().getPersistentData();
        // The event fires once per hand, so only the main hand acts. Only the owner, inside owned
        // space and within a squared distance of 36 (6 blocks), triggers the talk.
        if (event.getHand() == InteractionHand.MAIN_HAND && p.m_20148_().equals(t.m_128342_("MindOwner"))
            && ownsRoom(p) && p.m_20280_(event.getTarget()) <= 36)
            SpiritResonance.action(p, ResonanceNetwork.Action.TALK, t.m_128342_("MindBond"));
    }

    /**
     * Players break blocks in the mind level only when m_7500_ is true.
     */
    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent e) { if (MindSpace.isMind(e.getPlayer().m_9236_()) && !e.getPlayer().m_7500_()) e.setCanceled(true); }
    @SubscribeEvent public static void placing(BlockEvent.EntityPlaceEvent e) { if (e.getLevel() instanceof ServerLevel l && MindSpace.isMind(l) && !(e.getEntity() instanceof Player p && p.m_7500_())) e.setCanceled(true); }
    /**
     * Apart from players with m_7500_ true, only the meditation mat and riddle doors respond to
     * use.
     */
    @SubscribeEvent public static void interacting(PlayerInteractEvent.RightClickBlock e) { if (MindSpace.isMind(e.getLevel()) && !e.getEntity().m_7500_()) { Block b = e.getLevel().m_8055_(e.getPos()).m_60734_(); if (b != ModBlocks.MEDITATION_MAT.get() && !(b instanceof RiddleDoorBlock)) e.setCanceled(true); } }
    /**
     * Explosions still happen, but their block and entity lists are cleared, so nothing is
     * affected.
     */
    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate e) { if (MindSpace.isMind(e.getLevel())) { e.getAffectedBlocks().clear(); e.getAffectedEntities().clear(); } }

    /**
     * Leaves blocks are placed with the LeavesBlock property set to true instead of their default
     * state.
     */
    private static void put(ServerLevel l, BlockPos o, int x, int y, int z, Block b) {
        put(l, o, x, y, z, b instanceof LeavesBlock ? b.m_49966_().m_61124_(LeavesBlock.f_54419_, true) : b.m_49966_());
    }
    /**
     * Coordinates are relative to the room origin.
     */
    private static void put(ServerLevel l, BlockPos o, int x, int y, int z, BlockState b) { l.m_7731_(o.m_7918_(x, y, z), b, 2); }
    /**
     * Both corners are inclusive, so 0 to 20 covers 21 positions.
     */
    private static void fill(ServerLevel l, BlockPos o, int x1, int y1, int z1, int x2, int y2, int z2, Block b) { for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(l, o, x, y, z, b); }

    /**
     * Writes the whole room in one call, with the shell and lighting shared by all kinds and the
     * props chosen by kind.
     */
    public static void build(ServerLevel l, BlockPos o, String kind) {
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("Unknown spirit room");
        // The block at (10, 62, 13), under the floor, is placed last, so finding it there means
        // the room is done and nothing is rewritten.
        if (l.m_8055_(o.m_7918_(10, 62, 13)).m_60713_(Blocks.f_50729_)) return;
        Block floor = switch (kind) { case "auctioneer" -> Blocks.f_152555_; case "debt_collector" -> Blocks.f_50387_; case "thornbound_duelist" -> Blocks.f_152544_; case "redactor" -> Blocks.f_50741_; default -> Blocks.f_50472_; };
        Block wall = switch (kind) { case "auctioneer" -> Blocks.f_50745_; case "debt_collector" -> Blocks.f_152589_; case "thornbound_duelist" -> Blocks.f_50223_; case "redactor" -> Blocks.f_50045_; default -> Blocks.f_50222_; };
        Block trim = switch (kind) { case "auctioneer" -> Blocks.f_50283_; case "debt_collector" -> Blocks.f_50225_; case "thornbound_duelist" -> Blocks.f_50001_; case "redactor" -> Blocks.f_152497_; default -> Blocks.f_152555_; };
        Block accent = switch (kind) { case "auctioneer" -> Blocks.f_50074_; case "debt_collector" -> Blocks.f_152504_; case "thornbound_duelist" -> Blocks.f_152471_; case "redactor" -> Blocks.f_50060_; default -> Blocks.f_152490_; };
        // Floor layer at y 63 across the full 21 by 27 footprint.
        fill(l, o, 0, 63, 0, 20, 63, 26, floor);
        // The interior is cleared to air first, and the walls and ceiling then overwrite its
        // edges.
        fill(l, o, 0, 64, 0, 20, 75, 26, Blocks.f_50016_); // air enclosure
        // The four side walls reach y 74, and y 75 is the ceiling.
        fill(l, o, 0, 64, 0, 0, 74, 26, wall); fill(l, o, 20, 64, 0, 20, 74, 26, wall);
        fill(l, o, 0, 64, 0, 20, 74, 0, wall); fill(l, o, 0, 64, 26, 20, 74, 26, wall);
        // The thornbound garden gets the same block for its ceiling that fills the window
        // openings; other kinds reuse their wall block.
        fill(l, o, 0, 75, 0, 20, 75, 26, kind.equals("thornbound_duelist") ? Blocks.f_50203_ : wall);

        // Pillars stand at z 3, 8, 13, 18 and 23 on both long sides, each with a block set into it
        // at y 69 and an opening cut into the outer wall beside it.
        for (int z = 3; z <= 23; z += 5) for (int x : new int[]{1, 19}) {
            fill(l, o, x, 64, z, x, 73, z, trim);
            put(l, o, x, 69, z, Blocks.f_50386_);
            // The opening sits in the wall column next to the pillar (x 0 or 20), spanning z + 1
            // to z + 3 and heights 67 to 71.
            fill(l, o, x == 1 ? 0 : 20, 67, z + 1, x == 1 ? 0 : 20, 71, z + 3, Blocks.f_50203_);
        }
        // Ceiling beams at the pillar rows, each hanging a lantern set to its true-property state
        // at (10, 71) beneath a centre block.
        for (int z = 3; z <= 23; z += 5) {
            fill(l, o, 2, 73, z, 18, 73, z, trim);
            put(l, o, 10, 73, z, accent); put(l, o, 10, 72, z, Blocks.f_50184_);
            put(l, o, 10, 71, z, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // A trim aisle runs down the middle of the floor, and the raised dais at z 20 to 23
        // carries the projection.
        fill(l, o, 8, 63, 2, 12, 63, 24, trim);
        fill(l, o, 8, 64, 20, 12, 64, 23, floor);
        // A row of stairs facing south forms the dais step at z 19.
        for (int x = 8; x <= 12; x++) put(l, o, x, 64, 19, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));

        // The props differ by kind; siege_cantor has its own case, and only the material choices
        // above fall back to it by default.
        switch (kind) {
            case "auctioneer" -> {
                fill(l, o, 9, 64, 5, 11, 64, 18, Blocks.f_50350_);
                for (int z = 7; z <= 16; z += 3) for (int x : new int[]{3, 4, 5, 15, 16, 17})
                    put(l, o, x, 64, z, Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
                put(l, o, 10, 65, 23, Blocks.f_50624_);
                fill(l, o, 7, 64, 24, 13, 65, 24, Blocks.f_50745_);
                for (int x : new int[]{4, 16}) { fill(l, o, x, 64, 21, x, 65, 21, trim); put(l, o, x, 66, 21, accent); }
                for (int x : new int[]{2, 18}) { fill(l, o, x, 69, 5, x, 69, 22, Blocks.f_50403_); fill(l, o, x, 70, 5, x, 70, 22, Blocks.f_50483_); }
            }
            case "debt_collector" -> {
                for (int z = 6; z <= 21; z += 5) for (int x : new int[]{3, 17}) {
                    fill(l, o, x - 1, 64, z, x + 1, 67, z + 2, Blocks.f_50183_);
                    fill(l, o, x, 64, z + 1, x, 65, z + 1, accent);
                    fill(l, o, x, 68, z + 1, x, 71, z + 1, Blocks.f_50184_);
                }
                fill(l, o, 6, 64, 23, 14, 65, 24, Blocks.f_50735_);
                put(l, o, 7, 66, 23, Blocks.f_50624_); put(l, o, 13, 66, 23, Blocks.f_50681_);
            }
            case "thornbound_duelist" -> {
                for (int x = 4; x <= 16; x++) for (int z = 7; z <= 17; z++) {
                    // Floor blocks are swapped in a ring around (10, 12): (15, 12) is 5 away and
                    // changes, while (14, 12) is 4 away and stays.
                    double d = Math.hypot(x - 10, z - 12);
                    if (d > 4.1 && d < 5.6) put(l, o, x, 63, z, Blocks.f_50472_);
                }
                for (int x : new int[]{3, 17}) for (int z : new int[]{6, 19}) {
                    fill(l, o, x, 64, z, x, 68, z, Blocks.f_50001_);
                    fill(l, o, x - 1, 69, z - 1, x + 1, 70, z + 1, Blocks.f_152471_.m_49966_().m_60734_());
                    put(l, o, x + 1, 64, z + 2, Blocks.f_152542_);
                }
                for (int x : new int[]{5, 15}) { fill(l, o, x, 63, 9, x, 63, 16, Blocks.f_50386_); fill(l, o, x, 64, 9, x, 64, 16, Blocks.f_50209_); }
            }
            case "redactor" -> {
                for (int z = 5; z <= 21; z += 4) for (int x : new int[]{2, 18}) fill(l, o, x, 64, z, x, 70, z + 2, Blocks.f_50078_);
                for (int z : new int[]{8, 14, 20}) for (int x : new int[]{5, 15}) { put(l, o, x, 64, z, Blocks.f_50269_); put(l, o, x, 64, z + 1, Blocks.f_50624_); put(l, o, x + 1, 64, z + 1, Blocks.f_50681_); }
                fill(l, o, 9, 64, 6, 11, 64, 17, Blocks.f_50347_);
                fill(l, o, 7, 65, 25, 13, 70, 25, Blocks.f_50078_); fill(l, o, 10, 66, 25, 10, 69, 25, accent);
            }
            case "siege_cantor" -> {
                for (int x = 3; x <= 17; x += 2) {
                    // The height peaks at the centre: x 10 gives 4 + 7 / 2 = 7, so that column
                    // fills y 64 to 71 and is capped at 72, while x 3 and x 17 give 4.
                    int h = 4 + (7 - Math.abs(10 - x)) / 2;
                    fill(l, o, x, 64, 24, x, 64 + h, 24, Blocks.f_50283_); put(l, o, x, 65 + h, 24, Blocks.f_152490_);
                }
                for (int x : new int[]{4, 16}) for (int z : new int[]{7, 13, 19}) { fill(l, o, x, 64, z, x, 67, z, Blocks.f_152490_); put(l, o, x, 68, z, Blocks.f_50386_); }
                for (int z = 6; z <= 18; z += 3) fill(l, o, 7, 63, z, 13, 63, z, Blocks.f_152490_);
            }
        }
        // The meditation mat sits just behind the player's spawn point, and it is one of only two
        // block kinds that players may use here.
        put(l, o, 10, 64, 2, ModBlocks.MEDITATION_MAT.get());
        // The completion marker must stay the final write, since the check at the top treats it as
        // proof that the room is finished.
        put(l, o, 10, 62, 13, Blocks.f_50729_);
    }
}
