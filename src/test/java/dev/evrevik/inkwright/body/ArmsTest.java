/*
 * Drives each arm through the shared game as a wright would, then checks the weft it took and the
 * state it left on the stack or in the world. A parameterized test covers the held arms from a
 * table of Use records. Separate tests walk the Hoardgate from opening through a volley to the
 * Unwritten, time a staggered volley shot's dwell, and check the three worn arms. Body supplies
 * the wright and its weft, and Body.leave() runs after each test. shots counts weft shots near the
 * wright, so tests that need an exact count first discard or count the old ones.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.item.arms.BladecrownItem;
import dev.evrevik.inkwright.common.item.arms.CullingGlaiveItem;
import dev.evrevik.inkwright.common.item.arms.HarrowchainItem;
import dev.evrevik.inkwright.common.item.arms.Hoard;
import dev.evrevik.inkwright.common.item.arms.HoardName;
import dev.evrevik.inkwright.common.item.arms.HoardgateItem;
import dev.evrevik.inkwright.common.item.arms.HollowbowItem;
import dev.evrevik.inkwright.common.item.arms.HurlfangItem;
import dev.evrevik.inkwright.common.item.arms.KindledHiltItem;
import dev.evrevik.inkwright.common.item.arms.StarvelingGreatswordItem;
import dev.evrevik.inkwright.common.item.arms.WrackspearItem;
import dev.evrevik.inkwright.common.registry.ConjuredArms;
import dev.evrevik.inkwright.common.registry.ImbuedArms;
import dev.evrevik.inkwright.common.registry.ReachingArms;
import dev.evrevik.inkwright.common.registry.WornArms;
import dev.evrevik.inkwright.common.item.arms.CinderstrideGreavesItem;
import dev.evrevik.inkwright.common.item.arms.QuarryHelmItem;
import dev.evrevik.inkwright.common.item.arms.RiposteMantleItem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;

import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The arms: each held arm, used by a wright, pays its weft and does its work; the Hoardgate fills the hoard. */
class ArmsTest {

	/**
	 * Runs after each test, including failing ones, through JUnit's AfterEach.
	 */
	@AfterEach
	void leave() {
		Body.leave();
	}

	/** How long use is held: 0 for a click, else ticks held before the hold ends by itself or is let go. */
	record Use(String name, Supplier<Item> item, float cost, int hold, boolean letGo, BiPredicate<ServerPlayer, ItemStack> did) {
		/**
		 * Naming each case by its name makes the parameterized display and the assertion messages
		 * read as the arm's name.
		 */
		@Override public String toString() { return name; }
	}

	/**
	 * The level's game time in ticks, which the arms' timed checks such as standing and loose take
	 * as now.
	 */
	static long now(ServerPlayer p) {
		return p.m_9236_().m_46467_();
	}

	/**
	 * Counts weft shots within 48 blocks of the wright's box; checks compare counts before and
	 * after, so shots left from earlier uses skew them.
	 */
	static int shots(ServerPlayer p) {
		return p.m_284548_().m_45976_(WeftShotEntity.class, p.m_20191_().m_82400_(48.0)).size();
	}

	/**
	 * Each row gives the name, the arm, its expected weft cost, the ticks held, whether to let go,
	 * and the check of its work. Only the starveling greatsword (40 ticks, left to end by itself)
	 * and the hollowbow (30 ticks, then let go) are held.
	 */
	static Stream<Arguments> arms() {
		return Stream.of(
				new Use("bladecrown", ConjuredArms.BLADECROWN, BladecrownItem.RAISE_COST, 0, false,
						(p, s) -> BladecrownItem.standing(s, now(p)) > 0),
				new Use("hurlfang", ConjuredArms.HURLFANG, HurlfangItem.COST, 0, false, (p, s) -> HurlfangItem.loose(s, now(p))),
				new Use("kindled hilt", ImbuedArms.KINDLED_HILT, KindledHiltItem.IGNITE, 0, false, (p, s) -> KindledHiltItem.lit(s)),
				new Use("culling glaive", ImbuedArms.CULLING_GLAIVE, CullingGlaiveItem.IGNITE, 0, false, (p, s) -> CullingGlaiveItem.lit(s)),
				new Use("starveling greatsword", ImbuedArms.STARVELING_GREATSWORD, StarvelingGreatswordItem.FEED, 40, false,
						(p, s) -> StarvelingGreatswordItem.spans(s) == 1),
				new Use("harrowchain", ReachingArms.HARROWCHAIN, HarrowchainItem.COST, 0, false, (p, s) -> HarrowchainItem.thrown(s)),
				new Use("wrackspear", ReachingArms.WRACKSPEAR, WrackspearItem.COST, 0, false,
						(p, s) -> !WrackspearItem.seated(s) && shots(p) > 0),
				new Use("hollowbow", ReachingArms.HOLLOWBOW, HollowbowItem.COST, 30, true, (p, s) -> shots(p) > 0)
		).map(Arguments::of);
	}

	@ParameterizedTest
	@MethodSource("arms")
	void eachArmPaysItsWeftAndDoesItsWork(Use use) {
		ServerPlayer p = Body.wright();
		// Discards leftover shots so the wrackspear and hollowbow checks see only shots from this
		// use.
		p.m_284548_().m_45976_(WeftShotEntity.class, p.m_20191_().m_82400_(48.0)).forEach(e -> e.m_146870_());
		ItemStack arm = new ItemStack(use.item().get());
		Body.use(p, arm);
		// With a hold, the wright must still be using the arm right after the use; ticks then run
		// the hold, and letGo releases it.
		if (use.hold() > 0) {
			assertTrue(p.m_6117_(), use + " is held");
			Play.game().tick(use.hold());
			if (use.letGo()) p.m_5810_();
		}
		// The wright is taken to start at 100 weft, so an arm costing 15 would leave 85, within
		// half a point.
		assertEquals(100.0F - use.cost(), Body.weft(p).current(), 0.5F, use + " pays its weft");
		// The check reads the wright's main-hand stack rather than the local arm stack.
		assertTrue(use.did().test(p, p.m_21205_()), use + " does its work");
	}

	@Test
	void theHoardgateOpensLoosesNamedArmsAndFillsTheHoard() {
		ServerPlayer p = Body.wright();
		Hoard hoard = Hoard.of(p);
		// Loads the hoard from an empty tag before use, so the mask and earnings checked below
		// start from that load and not from earlier tests.
		hoard.load(new CompoundTag());
		ItemStack gate = new ItemStack(ConjuredArms.HOARDGATE.get());
		int before = shots(p);

		// The first use only opens the gate and pays COST; no shot is expected yet.
		Body.use(p, gate);
		assertTrue(HoardgateItem.open(gate, now(p)), "the gate opens");
		assertEquals(100.0F - HoardgateItem.COST, Body.weft(p).current(), 0.05F);

		// After STREAM_GAP ticks a single use streams exactly one named arm.
		Play.game().tick(HoardgateItem.STREAM_GAP);
		Body.use(p, gate);
		assertEquals(before + 1, shots(p), "one named arm streams out");
		assertNotEquals(0, hoard.firedMask(), "the hoard remembers the name fired");
		// The number of set bits in the fired mask must match what the client was told, so one
		// fired name gives 1.
		assertEquals(Integer.bitCount(hoard.firedMask()), Hoard.shownDeepening(), "and the client is told");

		Play.game().tick(HoardgateItem.STREAM_GAP);
		// Sneaking during the use looses the rest at once: one streamed plus seven in the volley
		// gives before + 8, after which the gate is shut.
		p.m_20260_(true);
		Body.use(p, gate);
		p.m_20260_(false);
		assertEquals(before + 8, shots(p), "the rest go out in one volley");
		assertFalse(HoardgateItem.open(gate, now(p)), "the empty gate shuts");

		// After RECOVER ticks the gate is opened again, and the same stream-then-volley order
		// follows, this time expected to count as the EA.
		Play.game().tick(HoardgateItem.RECOVER);
		Body.use(p, gate);
		Play.game().tick(HoardgateItem.STREAM_GAP);
		p.m_20260_(true);
		Body.use(p, gate);
		p.m_20260_(false);
		assertTrue(hoard.waitingOnEa(), "a whole hand loosed at once is the EA");
		// The Unwritten is checked once UNWRITTEN_TICKS have passed after the volley, with one
		// tick more to be past the bound.
		Play.game().tick(Hoard.UNWRITTEN_TICKS + 1);
		assertTrue(hoard.hasEarned(HoardName.UNWRITTEN), "which earns the Unwritten");
	}

	@Test
	void aStaggeredVolleyShotHangsInItsDoorUntilItsWholeDwellHasPassed() {
		ServerPlayer p = Body.wright();
		// Discards leftover shots so the longest dwell found below belongs to this volley.
		p.m_284548_().m_45976_(WeftShotEntity.class, p.m_20191_().m_82400_(48.0)).forEach(e -> e.m_146870_());
		Hoard.of(p).load(new CompoundTag());
		ItemStack gate = new ItemStack(ConjuredArms.HOARDGATE.get());
		Body.use(p, gate);
		Play.game().tick(HoardgateItem.STREAM_GAP);
		Body.use(p, gate);
		Play.game().tick(HoardgateItem.STREAM_GAP);
		p.m_20260_(true);
		Body.use(p, gate);
		p.m_20260_(false);

		// The shot with the longest dwell is the last door of the volley.
		WeftShotEntity last = p.m_284548_().m_45976_(WeftShotEntity.class, p.m_20191_().m_82400_(48.0)).stream()
				.max((a, b) -> Integer.compare(a.dwell(), b.dwell())).orElseThrow();
		int dwell = last.dwell();
		// Seven doors are staggered by VOLLEY_STAGGER each: the first waits none, the seventh six
		// times VOLLEY_STAGGER.
		assertEquals(6 * HoardgateItem.VOLLEY_STAGGER, dwell, "the last of seven doors waits six beats");
		Vec3 door = last.m_20182_();
		// Two ticks before its dwell ends the shot must not have moved at all; three more ticks
		// carry it past the end, when it must have moved more than 0.1.
		Play.game().tick(dwell - 2);
		assertEquals(0.0, door.m_82554_(last.m_20182_()), 1.0E-6, "it still hangs in its door near the end of its dwell");
		Play.game().tick(3);
		assertTrue(door.m_82554_(last.m_20182_()) > 0.1, "and flies once the dwell has passed");
		p.m_284548_().m_45976_(WeftShotEntity.class, p.m_20191_().m_82400_(48.0)).forEach(e -> e.m_146870_());
	}

	/** The worn arms: the mantle's quills answer a blow, the greaves burn under a sprint, the helm marks what it sights. */
	@Test
	void wornArmsAnswerBlowsBurnUnderASprintAndMarkQuarry() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		// The wright and a skeleton are placed 4 blocks apart along z, the skeleton turned by 180
		// degrees.
		p.m_7678_(7000.5, 64.0, 7000.5, 0.0F, 0.0F);
		Skeleton foe = EntityType.f_20524_.m_20615_(level);
		foe.m_7678_(7000.5, 64.0, 7004.5, 180.0F, 0.0F);
		level.m_7967_(foe);
		// The finally removes the skeleton and empties the worn slots even when an assertion
		// fails, since later tests share this game.
		try {
			ItemStack mantle = new ItemStack(WornArms.RIPOSTE_MANTLE.get());
			Body.use(p, mantle);
			assertTrue(RiposteMantleItem.armed(mantle), "the mantle's quills are hung");
			// The mantle goes from hand to chest, and the quill and shot counts are taken to
			// compare after the blow.
			p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			p.m_8061_(EquipmentSlot.CHEST, mantle);
			int quills = RiposteMantleItem.quills(mantle);
			int before = shots(p);
			// Zeroing the invulnerable time lets the 2-point blow land even right after another
			// hit.
			p.f_19802_ = 0;
			p.m_6469_(p.m_269291_().m_269333_(foe), 2.0F);
			assertTrue(shots(p) > before && RiposteMantleItem.quills(mantle) < quills, "a blow is answered with quills");

			// Weft is refilled so the greaves' TILE_COST is measured from 100.
			Body.weft(p).set(100.0F, 100.0F);
			ItemStack greaves = new ItemStack(WornArms.CINDERSTRIDE_GREAVES.get());
			p.m_8061_(EquipmentSlot.LEGS, greaves);
			// On ground and sprinting for one tick lights the greaves; sprint is then dropped and
			// one more tick runs before they are taken off.
			p.m_6853_(true);
			p.m_6858_(true);
			Play.game().tick(1);
			assertTrue(CinderstrideGreavesItem.isLit(greaves), "the greaves light under a sprint");
			assertEquals(100.0F - CinderstrideGreavesItem.TILE_COST, Body.weft(p).current(), 0.1F, "an ember is laid for weft");
			p.m_6858_(false);
			Play.game().tick(1);
			p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);

			Body.weft(p).set(100.0F, 100.0F);
			// Both stand again where they began: the blows knocked them apart.
			p.m_20256_(Vec3.f_82478_);
			p.m_7678_(7000.5, 64.0, 7000.5, 0.0F, 0.0F);
			foe.m_20256_(Vec3.f_82478_);
			foe.m_7678_(7000.5, 64.0, 7004.5, 180.0F, 0.0F);
			ItemStack helm = new ItemStack(WornArms.QUARRY_HELM.get());
			p.m_8061_(EquipmentSlot.HEAD, helm);
			// Sneaking for SIGHT_TICKS + 2 ticks gives the helm its sighting time with a margin;
			// the cost check is only an upper bound on weft left.
			p.m_20260_(true);
			Play.game().tick(QuarryHelmItem.SIGHT_TICKS + 2);
			p.m_20260_(false);
			assertTrue(Body.weft(p).current() <= 100.0F - QuarryHelmItem.MARK_COST, "the sighted foe is marked for weft");
			float health = foe.m_21223_();
			// A 5-point blow on the marked foe must take 5 × MARK_BITE, so a MARK_BITE of 1.5
			// would take 7.5.
			foe.f_19802_ = 0;
			foe.m_6469_(p.m_269291_().m_269075_(p), 5.0F);
			assertEquals(5.0F * QuarryHelmItem.MARK_BITE, health - foe.m_21223_(), 0.01F, "the marked quarry takes more");
		} finally {
			foe.m_146870_();
			p.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
			p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
			p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
			// Clears the on-ground flag set for the greaves.
			p.m_6853_(false);
		}
	}
}
