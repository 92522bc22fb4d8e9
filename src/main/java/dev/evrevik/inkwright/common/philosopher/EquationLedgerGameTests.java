/*
 * Game tests for EquationLedger, covering receipt counting, saving and reloading, failure and
 * spending, a full rite in the world, drain falloff, and the imprint charges shared by every copy
 * of a Stone. Most tests build their own EquationLedger, feed it a Ritual made with
 * Ritual.counting, and step it forward with advance or by setting phaseEnd and audienceEnd
 * directly. Reload is checked by writing the ledger into a fresh CompoundTag and reading it back
 * with read; after that, a ritual is fetched again by id. The instant-rite and fatal-hit tests use
 * the level's ledger from EquationLedger.of, because the code under test looks it up there. The
 * village helper sets up the bell, beds and villagers that the instant rite expects.
 */
package dev.evrevik.inkwright.common.philosopher;

import com.mojang.authlib.GameProfile;

import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Arena checks for the Equation ledger, its drain, and the Stone's imprints. */
@GameTestHolder("inkwright_equation")
@PrefixGameTestTemplate(false)
public final class EquationLedgerGameTests
{
    /**
     * Every assertion goes through here. A false condition throws GameTestAssertException with the
     * message, which fails the test at that point, so later checks in the same test never run.
     */
    private static void check(boolean ok, String message)
    {
        if (!ok) throw new GameTestAssertException(message);
    }

    /**
     * Needs no world: each recordDeath call passes null as the level, and the ritual starts
     * counting at tick 0 with radius 48 and five named villagers.
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 40)

    public static void rosterReceiptsAndPhaseSurviveReload(GameTestHelper helper)
    {
        // These coordinates are far outside the arena, and no block is placed there.
        BlockPos bell = new BlockPos(100000, 70, 100000);
        UUID owner = UUID.randomUUID();
        ArrayList<UUID> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) names.add(UUID.randomUUID());

        EquationLedger data = new EquationLedger();
        // Five roster names must give three required receipts, as the next check demands.
        var ritual = EquationLedger.Ritual.counting(owner, bell, 48, new HashSet<>(names), 0L);
        data.adopt(ritual);

        var at = net.minecraft.world.phys.Vec3.m_82512_(bell);
        check(ritual.required() == 3, "five villagers should require three receipts");
        // Four refusals come first: an unlisted UUID, a listed villager 60 blocks out sideways,
        // the same villager 60 blocks up, and the same villager at tick 3600. None of them may use
        // up names.get(0), because that name must still be accepted as the first receipt.
        check(!data.recordDeath(null, UUID.randomUUID(), at, null, 100L),
                "replacement counted");
        check(!data.recordDeath(null, names.get(0), at.m_82520_(60, 0, 0), null, 100L),
                "outside death counted");
        check(!data.recordDeath(null, names.get(0), at.m_82520_(0, 60, 0), null, 100L),
                "death above the circle counted");
        check(!data.recordDeath(null, names.get(0), at, null, 3600L), "late death counted");

        // The fourth argument is owner here and null for the second receipt, so deaths with and
        // without it both count. The repeat of names.get(0) at tick 101 must be refused.
        check(data.recordDeath(null, names.get(0), at, owner, 100L), "first receipt rejected");
        check(!data.recordDeath(null, names.get(0), at, owner, 101L),
                "same villager counted twice");
        check(data.recordDeath(null, names.get(1), at, null, 102L), "second receipt rejected");
        // Two receipts out of three required must leave the phase at COUNTING.
        check(ritual.phase() == EquationPhase.COUNTING, "Gate opened below threshold");

        // After the round trip the old ritual object no longer belongs to data, so it is fetched
        // again by id. The dead count, phase, five-name roster and six vertices must all carry
        // over.
        data = EquationLedger.read(data.m_7176_(new net.minecraft.nbt.CompoundTag()));
        ritual = data.get(ritual.id());
        check(ritual != null && ritual.dead() == 2
                && ritual.phase() == EquationPhase.COUNTING, "reload lost receipts or phase");
        check(ritual.roster().size() == 5 && ritual.vertices().size() == 6,
                "reload lost the roster or figure");

        // The third receipt reaches required and must move the phase to OPEN at once. A fourth
        // death is then refused because OPEN counts no more.
        check(data.recordDeath(null, names.get(2), at, null, 103L), "threshold receipt rejected");
        check(ritual.phase() == EquationPhase.OPEN, "threshold did not open the Gate");
        check(!data.recordDeath(null, names.get(3), at, null, 104L), "open Gate kept counting");

        // A second round trip must keep OPEN with three dead, and the bell must now report as
        // spent.
        data = EquationLedger.read(data.m_7176_(new net.minecraft.nbt.CompoundTag()));
        ritual = data.get(ritual.id());
        check(ritual.phase() == EquationPhase.OPEN && ritual.dead() == 3,
                "open Gate lost across reload");
        check(data.spent(bell), "a cast village was not marked spent");
        helper.m_177412_();
    }

    /**
     * The ritual starts counting 3601 ticks before now, and audienceEnd is set to now, so the
     * first advance finds the audience over with no receipts and moves the phase to FAILED.
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 40)

    public static void audienceTimeoutFailsThenSpendsAndRemembersEveryone(GameTestHelper helper)
    {
        ServerLevel level = helper.m_177100_();
        long now = level.m_46467_();
        BlockPos bell = new BlockPos(200000, 70, 200000);
        HashSet<UUID> names = new HashSet<>();
        for (int i = 0; i < 6; i++) names.add(UUID.randomUUID());

        EquationLedger data = new EquationLedger();
        var ritual = EquationLedger.Ritual.counting(UUID.randomUUID(), bell, 48, names,
                now - 3600L - 1L);
        ritual.audienceEnd = now;
        data.adopt(ritual);

        data.advance(level);
        check(ritual.phase() == EquationPhase.FAILED, "audience end did not fail the Equation");

        // A roster death at the bell itself must be refused once the phase is FAILED.
        check(!data.recordDeath(level, names.iterator().next(),
                        net.minecraft.world.phys.Vec3.m_82512_(bell), null, now),
                "a death counted after failure");
        // Setting phaseEnd to the current tick lets the next advance settle FAILED into SPENT
        // without waiting. awarded must stay false because nothing was granted.
        ritual.phaseEnd = level.m_46467_();
        data.advance(level);
        check(ritual.phase() == EquationPhase.SPENT && !ritual.awarded(),
                "failure did not settle to spent");
        // None of the six names belongs to an entity in the level, so all six must stay listed as
        // survivors.
        check(ritual.survivors().size() == 6,
                "unloaded survivors were not kept waiting for their memory");
        check(data.spent(bell), "failed village can be offered again");

        data = EquationLedger.read(data.m_7176_(new net.minecraft.nbt.CompoundTag()));
        check(data.get(ritual.id()).phase() == EquationPhase.SPENT && data.spent(bell),
                "spent village lost across reload");
        helper.m_177412_();
    }

    /**
     * Uses the inkwright_equation_rite template and allows a 200-tick limit. The bell sits at
     * relative position (6, 2, 5) inside the template, with five bedded villagers and a fake
     * player as caster, standing one and a half blocks east of the bell.
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 200,
            m_177043_ = "inkwright_equation_rite")
    public static void instantRiteOpensGrantsOnceAndLeavesSurvivorsMemory(GameTestHelper helper)
    {
        ServerLevel level = helper.m_177100_();
        BlockPos bell = helper.m_177449_(new BlockPos(6, 2, 5));
        ArrayList<Villager> village = village(helper, bell, 5);

        FakePlayer caster = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "EquationRite"));
        caster.m_6027_(bell.m_123341_() + 1.5, bell.m_123342_(), bell.m_123343_() + 0.5);

        // All checks run inside a step scheduled through the helper's sequence, not straight away.
        helper.m_177425_().m_177544_(10).m_177562_(() ->
        {
            EquationLedger data = EquationLedger.of(level);
            EquationLedger.BeginResult raised = data.beginInstant(level, caster, bell);
            check(raised.raised(), "instant rite refused an inhabited village: "
                    + raised.message().getString());
            var ritual = data.at(bell);
            // keepGround is set straight after the cast and before any advance. The scan near the
            // end expects no burned blocks around the bell.
            ritual.keepGround = true;
            check(ritual.phase() == EquationPhase.SUSPENDED && ritual.required() == 3,
                    "cast did not suspend with three owed");
            check(ritual.roster().size() == 5, "roster was not the five bedded villagers: "
                    + ritual.roster().size());
            // A second cast over the same bell must be refused, and so must accepting while only
            // SUSPENDED. The cast alone must leave every villager alive.
            check(!data.beginInstant(level, caster, bell).raised(), "a second cast over the same bell");
            check(!data.accept(level, caster), "Stone taken before the Gate opened");
            for (Villager v : village) check(v.m_6084_(), "the cast itself harmed a villager");

            // Setting phaseEnd to now skips the rest of the ascent, so this advance lands in
            // COUNTING.
            ritual.phaseEnd = level.m_46467_();
            data.advance(level);
            check(ritual.phase() == EquationPhase.COUNTING, "ascent did not settle into counting");
            // The test records no receipts itself. The three kills must reach the ledger through
            // the level and open the Gate before the very next check.
            for (int i = 0; i < 3; i++) village.get(i).m_6074_();
            check(ritual.dead() == 3 && ritual.phase() == EquationPhase.OPEN,
                    "three deaths did not open the Gate");

            // Accepting must succeed once and be refused the second time.
            check(data.accept(level, caster), "caster could not accept at the bell");
            check(!data.accept(level, caster), "a second accept");
            // Scans every inventory slot and adds up the stack sizes of PhilosophersStoneItem, so
            // two stacks or a stack of two both fail the count of one. Each Stone must hold
            // bell.m_121878_() under Bell, and Lives equal to the three receipts.
            int stones = 0;
            for (int i = 0; i < caster.m_150109_().m_6643_(); i++)
            {
                ItemStack stack = caster.m_150109_().m_8020_(i);
                if (stack.m_41720_() instanceof PhilosophersStoneItem)
                {
                    stones += stack.m_41613_();
                    check(stack.m_41783_().m_128454_("Bell") == bell.m_121878_()
                                    && stack.m_41783_().m_128451_("Lives") == 3,
                            "Stone lacks its ritual data");
                }
            }
            check(stones == 1, "expected exactly one Stone, found " + stones);
            check(data.imprints(ritual.id()) == 7, "award did not register seven imprints");

            // Moving phaseEnd again makes the granted rite settle into SPENT.
            ritual.phaseEnd = level.m_46467_();
            data.advance(level);
            check(ritual.phase() == EquationPhase.SPENT && data.spent(bell),
                    "grant did not settle to spent");
            // Villagers 3 and 4 were not killed, and each must remember the caster's UUID.
            for (int i = 3; i < 5; i++)
                check(EquationAftermath.remembers(village.get(i), caster.m_20148_()),
                        "a survivor forgot the Equation");
            // Uses the same lower bound of 600 as the chunk count in the drain falloff test.
            check(ritual.drainLeft() > 600, "the drain did not list about 30 by 30 chunks: "
                    + ritual.drainLeft());
            // Samples a 17 by 17 grid at 6-block spacing, reaching 48 blocks each way, one block
            // below the bell. Neither of the two named blocks may appear.
            for (int dx = -8; dx <= 8; dx++)
                for (int dz = -8; dz <= 8; dz++)
                {
                    net.minecraft.world.level.block.Block b =
                            level.m_8055_(bell.m_7918_(dx * 6, -1, dz * 6)).m_60734_();
                    check(b != net.minecraft.world.level.block.Blocks.f_50136_
                            && b != net.minecraft.world.level.block.Blocks.f_50730_,
                            "the rite left a burned mark on the ground");
                }
            check(!data.beginInstant(level, caster, bell).raised(), "spent village raised another Equation");
            helper.m_177412_();
        });
    }

    /**
     * Tests only the pure functions drainAt and reach, with a radius of 48.
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 40)
    public static void drainFallsOffWithDistanceOverThirtyChunks(GameTestHelper helper)
    {
        int radius = 48;
        // Inside the circle, at distance 0 and at exactly the radius, the drain must be the full
        // 100.
        check(EquationAftermath.drainAt(0, radius) == 100.0F
                        && EquationAftermath.drainAt(radius, radius) == 100.0F,
                "the ground under the circle was not drained bare");
        // From the radius out to 260 in steps of 8, each value may not exceed the one before,
        // allowing 0.0001 for float error.
        float last = 100.0F;
        for (int d = radius; d <= 260; d += 8)
        {
            float here = EquationAftermath.drainAt(d, radius);
            check(here <= last + 0.0001F, "the drain rose with distance at " + d);
            last = here;
        }
        // The drain must be 0 at 248, which is the radius plus 200. Halfway between, at 148, it
        // must lie between 40 and 60.
        check(EquationAftermath.drainAt(248, radius) == 0F, "the drain reached past its edge");
        float mid = EquationAftermath.drainAt((radius + 248) / 2.0, radius);
        check(mid > 40.0F && mid < 60.0F,
                "half way out should take about half: " + mid);

        // 961 is 31 by 31 chunks, the upper bound for reach.
        int chunks = EquationAftermath.reach(new net.minecraft.core.BlockPos(0, 64, 0), radius).size();
        check(chunks > 600 && chunks <= 961, "the drain should cover about 30 by 30 chunks: " + chunks);
        helper.m_177412_();
    }

    /**
     * Uses the inkwright_equation_drain template with a 400-tick limit. The three points lie on
     * the bell, 128 blocks east (8 chunks), and 320 blocks east (20 chunks).
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 400,
            m_177043_ = "inkwright_equation_drain")
    public static void spentVillageDrainsLoadedChunksByDistanceThroughTheBalance(GameTestHelper helper)
    {
        ServerLevel level = helper.m_177100_();
        BlockPos bell = new BlockPos(400008, 70, 400008);
        BlockPos[] at = new BlockPos[] { bell, bell.m_7918_(128, 0, 0), bell.m_7918_(320, 0, 0) };
        // Fetches each chunk by its chunk coordinates, block x and z shifted right by 4, so its
        // Weft can be read before the drain.
        for (BlockPos p : at) level.m_6325_(p.m_123341_() >> 4, p.m_123343_() >> 4);

        long now = level.m_46467_();
        float[] before = new float[3];
        for (int i = 0; i < 3; i++)
            before[i] = ChunkWeftCapability.at(level, at[i]).density(now);

        HashSet<UUID> names = new HashSet<>();
        for (int i = 0; i < 5; i++) names.add(UUID.randomUUID());
        EquationLedger data = new EquationLedger();
        // Uses the same fail-then-spend steps as the timeout test: counting starts 3601 ticks
        // back, audienceEnd is now, one advance fails the rite, and a second advance after moving
        // phaseEnd spends it.
        var ritual = EquationLedger.Ritual.counting(UUID.randomUUID(), bell, 48, names,
                now - 3600L - 1L);
        ritual.audienceEnd = now;
        data.adopt(ritual);
        data.advance(level);
        ritual.phaseEnd = level.m_46467_();
        data.advance(level);
        check(ritual.phase() == EquationPhase.SPENT, "the failed Equation did not settle to spent");

        long t = level.m_46467_();
        float[] after = new float[3];
        for (int i = 0; i < 3; i++)
            after[i] = ChunkWeftCapability.at(level, at[i]).density(t);

        // The expected value is the middle chunk's starting density minus drainAt at that chunk's
        // distance from the bell, clamped at 0. The chunk must land within 2 of it, stay above the
        // chunk under the circle, and lose more than 5.
        float expectMid = Math.max(0F, before[1]
                - EquationAftermath.drainAt(EquationAftermath.distance(bell,
                net.minecraft.world.level.ChunkPos.m_45589_(at[1].m_123341_() >> 4,
                        at[1].m_123343_() >> 4)), 48));
        check(after[0] < 1F, "the chunk under the circle kept " + after[0] + " Weft");
        check(Math.abs(after[1] - expectMid) < 2F && after[1] > after[0] && after[1] < before[1] - 5F,
                "the chunk 8 out should keep about " + expectMid + ", kept " + after[1]);
        // The chunk 20 out must stay within 0.5 of its starting density.
        check(Math.abs(after[2] - before[2]) < 0.5F, "the chunk 20 out lost Weft: "
                + before[2] + " to " + after[2]);
        // Chunks inside the reach that were never fetched must still be counted in drainLeft.
        check(ritual.drainLeft() > 0, "chunks never loaded were not left pending");
        helper.m_177412_();
    }

    /**
     * Places the block at the bell with flag 3 and adds a point of interest of type f_218061_
     * there if none exists, then does the same with type f_218060_ at each bed. Each bed is stored
     * in the villager's brain under f_26359_ as a GlobalPos in this level.
     */
    public static java.util.ArrayList<net.minecraft.world.entity.npc.Villager> village(
            GameTestHelper helper, BlockPos bell, int count)
    {
        ServerLevel level = helper.m_177100_();
        level.m_7731_(bell, net.minecraft.world.level.block.Blocks.f_50680_.m_49966_(), 3);
        net.minecraft.world.entity.ai.village.poi.PoiManager pois = level.m_8904_();
        if (!pois.m_217874_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218061_, bell))
            pois.m_217919_(bell, BuiltInRegistries.f_256941_
                    .m_246971_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218061_));
        pois.m_217946_(h -> h.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218061_),
                (h, at) -> at.equals(bell), bell, 1);

        java.util.ArrayList<net.minecraft.world.entity.npc.Villager> out = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            // With count 5, the beds sit at x offsets -5, -3, -1, 1 and 3 from the bell, 3 blocks
            // south. The villagers stand at x offsets 2.5 to 6.5 and 1.5 south.
            BlockPos bed = bell.m_7918_(i * 2 - count, 0, 3);
            if (!pois.m_217874_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_, bed))
                pois.m_217919_(bed, BuiltInRegistries.f_256941_
                        .m_246971_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_));
            pois.m_217946_(h -> h.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_),
                    (h, at) -> at.equals(bed), bed, 1);

            net.minecraft.world.entity.npc.Villager villager = EntityType.f_20492_.m_20615_(level);
            // If the entity cannot be created, the fixture fails the calling test here.
            check(villager != null, "villager fixture failed to spawn");
            villager.m_21557_(true);
            villager.m_6027_(bell.m_123341_() + i + 2.5, bell.m_123342_(),
                    bell.m_123343_() + 1.5);
            villager.m_6274_().m_21879_(net.minecraft.world.entity.ai.memory
                    .MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), bed));
            level.m_7967_(villager);
            out.add(villager);
        }
        return out;
    }

    /**
     * One award of seven imprints is tracked by id, so every Stone copy with that id draws on the
     * same count and the same cooldown.
     */
    @GameTest(m_177046_ = "arena", m_177042_ = 40)
    
    public static void duplicateStoneCopiesShareChargesAndReprieveCooldown(GameTestHelper helper)
    {
        UUID id = UUID.randomUUID();
        EquationLedger data = new EquationLedger();
        data.registerAward(id);
        check(data.imprints(id) == 7, "award was not seven imprints");
        // 7 goes to 6 after one spend, then to 4 after a reprieve at tick 100. The reprieve at 101
        // must be refused and cost nothing.
        check(data.spend(id, 1) && data.imprints(id) == 6, "ordinary imprint was not consumed");
        check(data.reprieve(id, 100L) && data.imprints(id) == 4, "Red Reprieve did not cost two");
        check(!data.reprieve(id, 101L) && data.imprints(id) == 4,
                "copied item bypassed cooldown");
        // After reload the count must still be 4, and tick 102 must still fall within the
        // cooldown. By tick 3700 it must have ended, leaving 2. Spending 3 with only 2 left must
        // be refused.
        data = EquationLedger.read(data.m_7176_(new net.minecraft.nbt.CompoundTag()));
        check(data.imprints(id) == 4 && !data.reprieve(id, 102L),
                "reload restored copied charges or cooldown");
        check(data.reprieve(id, 3700L)
                        && data.imprints(id) == 2, "cooldown never expired");
        check(!data.spend(id, 3), "more imprints spent than remained");
        helper.m_177412_();
    }

    // The fatal moment, end to end: drop to zero health and take the blow.
    // It is caught, the Stone's authoritative side rolls two imprints off,
    // and the second blow before the cooldown ends is let through to kill.
    @GameTest(m_177046_ = "arena", m_177042_ = 40)
    
    public static void fatalHitConsumesTwoImprintsOnce(GameTestHelper helper)
    {
        // Uses the level's ledger, because the static reprieve handler finds the award there. The
        // Stone is tied to id and the player's UUID, put in slot 0, and the player's health is set
        // to 0 before the event fires.
        ServerPlayer player = new net.minecraftforge.common.util.FakePlayer(helper.m_177100_(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "StoneTester"));
        UUID id = java.util.UUID.randomUUID();
        EquationLedger data = EquationLedger.of(helper.m_177100_());
        data.registerAward(id);
        net.minecraft.world.item.ItemStack stone =
                PhilosophersStoneItem.award(id, player.m_20148_());
        player.m_150109_().m_6836_(0, stone);
        player.m_21153_(0);

        net.minecraftforge.event.entity.living.LivingDeathEvent blow =
                new net.minecraftforge.event.entity.living.LivingDeathEvent(player,
                        player.m_269291_().m_269549_());
        PhilosophersStoneItem.reprieve(blow);
        check(blow.isCanceled() && player.m_21223_() == 2.0F, "fatal hit was not caught at one heart");
        // Seven imprints minus the two taken by the reprieve leaves 5.
        check(data.imprints(id) == 5, "Red Reprieve did not debit the authoritative roll");

        net.minecraftforge.event.entity.living.LivingDeathEvent second =
                new net.minecraftforge.event.entity.living.LivingDeathEvent(player,
                        player.m_269291_().m_269549_());
        PhilosophersStoneItem.reprieve(second);
        // The second death event must pass through uncancelled and leave the count at 5.
        check(!second.isCanceled() && data.imprints(id) == 5,
                "copied Stone bypassed Red Reprieve cooldown");
        helper.m_177412_();
    }
}
