/*
 * Checks every weapon item through one parameterized test. weapons() lists one Case per item: its
 * registry supplier, the starting weft, an Act that uses the item as its hint says, and the
 * expected outcome. eachWeaponDoesItsWork lays a stone floor and spawns a skeleton mark with its
 * kin ahead of the wright. It then sets the weft, runs the Act on a fresh stack and checks either
 * the pool or the mark's health. The helpers click, hold, hit, onMark and onFloor are the shared
 * ways an Act reaches the item.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.registry.ConvertingWeapons;
import dev.evrevik.inkwright.common.registry.FigureWeapons;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.registry.SpendingWeapons;
import dev.evrevik.inkwright.common.registry.StoringWeapons;
import dev.evrevik.inkwright.common.registry.TakingWeapons;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.book.LedgerFigures;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The weapon items: each, used as its hint says, moves weft or strikes the body before it. */
class WeaponsTest {

	@AfterEach
	void leave() {
		Body.leave();
	}

	/**
	 * These coordinates sit apart from the 1000 and 2000 used by the weft and strain tests, so
	 * this floor and these skeletons stay clear of them.
	 */
	static final int X = 5000, Z = 5000;

	/**
	 * The outcome each case must show. SPENDS and GAINS compare the pool with its starting value;
	 * HURTS compares the mark's health with its value before the act.
	 */
	enum Does { SPENDS, GAINS, HURTS }

	/** A wright on a stone floor facing +z, with a skeleton four blocks ahead and its kin beside it. */
	record Scene(ServerPlayer p, ServerLevel level, LivingEntity mark, LivingEntity kin) {}

	/**
	 * One way of using the item, given the scene and the stack made for this case.
	 */
	interface Act { void run(Scene s, ItemStack stack); }

	/**
	 * weft is the pool's starting value out of a maximum of 100. toString returns the name, so
	 * each parameterized run is labelled with it.
	 */
	record Case(String name, Supplier<Item> item, float weft, Act act, Does does) {
		@Override public String toString() { return name; }
	}

	/**
	 * A single use of the stack through Body, with no ticks after it.
	 */
	static void click(Scene s, ItemStack stack) {
		Body.use(s.p(), stack);
	}

	/**
	 * Starts a use, runs the game for the given ticks, and calls m_5810_ only when letGo is true.
	 * Unbroken stroke keeps holding; proof press and answering iron let go.
	 */
	static Act hold(int ticks, boolean letGo) {
		return (s, stack) -> {
			Body.use(s.p(), stack);
			Play.game().tick(ticks);
			if (letGo) s.p().m_5810_();
		};
	}

	/** A blow landed with the weapon: the host hurts the body, then the item's hit runs. */
	static void hit(Scene s, ItemStack stack) {
		s.p().m_21008_(InteractionHand.MAIN_HAND, stack);
		// f_19802_ on the mark is zeroed before every blow, including the fallow pike's second
		// blow 31 ticks after the first.
		s.mark().f_19802_ = 0;
		s.mark().m_6469_(s.p().m_269291_().m_269075_(s.p()), 1.0F);
		// After the host's damage, the item's own hit hook runs with the stack, the mark and the
		// wright, in that order.
		stack.m_41720_().m_7579_(stack, s.mark(), s.p());
	}

	static void onMark(Scene s, ItemStack stack) {
		s.p().m_21008_(InteractionHand.MAIN_HAND, stack);
		// Uses the stack on the mark from the main hand; bench dog works this way.
		stack.m_41720_().m_6880_(stack, s.p(), s.mark(), InteractionHand.MAIN_HAND);
	}

	/** Used on the floor block ahead, top face. */
	static void onFloor(Scene s, ItemStack stack) {
		s.p().m_21008_(InteractionHand.MAIN_HAND, stack);
		// The block directly ahead at z + 1, inside the laid floor. The hit point is its centre
		// raised by 0.5, which lies on the top face named by Direction.UP.
		BlockPos floor = new BlockPos(X, 63, Z + 1);
		stack.m_41720_().m_6225_(new UseOnContext(s.p(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false)));
	}

	/**
	 * Gaining cases start at 50 so the pool has room to rise; all others start at 100, where any
	 * spend shows.
	 */
	static Stream<Arguments> weapons() {
		return Stream.of(
				new Case("drawn ell", SpendingWeapons.DRAWN_ELL, 100, WeaponsTest::click, Does.HURTS),
				new Case("seam awl", SpendingWeapons.SEAM_AWL, 100, WeaponsTest::hit, Does.SPENDS),
				new Case("sorts", SpendingWeapons.SORTS, 100, WeaponsTest::hit, Does.SPENDS),
				new Case("blindstamp", SpendingWeapons.BLINDSTAMP, 100, WeaponsTest::click, Does.SPENDS),
				new Case("unbroken stroke", StoringWeapons.UNBROKEN_STROKE, 100, hold(60, false), Does.SPENDS),
				new Case("fugitive edge", StoringWeapons.FUGITIVE_EDGE, 100, WeaponsTest::click, Does.SPENDS),
				new Case("proof press", StoringWeapons.PROOF_PRESS, 100, hold(30, true), Does.SPENDS),
				new Case("common bill", StoringWeapons.COMMON_BILL, 100, (s, stack) -> {
					// Common bill is clicked with m_20260_ set, and the flag is cleared right
					// after the click.
					s.p().m_20260_(true);
					click(s, stack);
					s.p().m_20260_(false);
				}, Does.SPENDS),
				new Case("tithe blade", TakingWeapons.TITHE_BLADE, 50, WeaponsTest::hit, Does.GAINS),
				new Case("fallow pike", TakingWeapons.FALLOW_PIKE, 50, (s, stack) -> {
					s.p().m_6853_(true);   // standing on the stone floor
					hit(s, stack);          // the first blow plants the pike
					Play.game().tick(31);
					hit(s, stack);          // the next draws from the ground
				}, Does.GAINS),
				new Case("letting fleam", TakingWeapons.LETTING_FLEAM, 50, WeaponsTest::click, Does.GAINS),
				new Case("seam hook", TakingWeapons.SEAM_HOOK, 50, (s, stack) -> {
					// Seam hook: the click comes first, six ticks pass, then the wright takes a
					// 4-point blow whose source is the mark. The weft gained from that blow is
					// what the check sees.
					click(s, stack);
					Play.game().tick(6);
					s.p().f_19802_ = 0;
					s.p().m_6469_(s.p().m_269291_().m_269104_(s.mark(), s.mark()), 4.0F);   // a working's blow
				}, Does.GAINS),
				new Case("stepping rule", ConvertingWeapons.STEPPING_RULE, 100, (s, stack) -> {
					s.p().m_146926_(60.0F);   // look down at the floor ahead
					Play.game().tick(1);
					click(s, stack);          // measure
					click(s, stack);          // step
				}, Does.SPENDS),
				new Case("picket stake", ConvertingWeapons.PICKET_STAKE, 100, WeaponsTest::onFloor, Does.SPENDS),
				new Case("cutting gauge", ConvertingWeapons.CUTTING_GAUGE, 100, WeaponsTest::onFloor, Does.SPENDS),
				new Case("bench dog", ConvertingWeapons.BENCH_DOG, 100, WeaponsTest::onMark, Does.SPENDS),
				new Case("recut frame", FigureWeapons.RECUT_FRAME, 100, (s, stack) -> {
					// The book item is looked up in the item registry by the path bookPath builds
					// from the cold trail's id. Its spell is learnt before the setup click.
					ItemStack book = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
							new ResourceLocation("inkwright", SpellBookItem.bookPath(LedgerFigures.COLD_TRAIL.id()))));
					s.p().getCapability(KnownSpells.KNOWN).ifPresent(k -> k.learn(((SpellBookItem) book.m_41720_()).spell()));
					s.p().m_21008_(InteractionHand.OFF_HAND, book);
					s.p().m_20260_(true);
					click(s, stack);
					s.p().m_20260_(false);
					s.p().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
					// The pool is refilled after the setup click, so the check after the 61 ticks
					// measures only what the second click spends.
					Body.weft(s.p()).set(100, 100);
					Play.game().tick(61);
					click(s, stack);
				}, Does.SPENDS),
				new Case("answering iron", FigureWeapons.ANSWERING_IRON, 100, hold(40, true), Does.SPENDS),
				new Case("turned haft", FigureWeapons.TURNED_HAFT, 100, WeaponsTest::click, Does.SPENDS),
				new Case("copyist's frame", FigureWeapons.COPYISTS_FRAME, 100, (s, stack) -> {
					s.p().m_21008_(InteractionHand.MAIN_HAND, stack);   // carried, so its inventory tick watches
					Play.game().tick(1);
					s.p().getCapability(Mastery.MASTERY).ifPresent(m -> m.record(LedgerFigures.COLD_TRAIL.id(), 1.0F));   // a figure practised
					Play.game().tick(1);
					// The pool is refilled just before the use, so any spend seen comes from that
					// last use alone.
					Body.weft(s.p()).set(100, 100);
					Body.use(s.p(), stack);
				}, Does.SPENDS)
		).map(Arguments::of);
	}

	@ParameterizedTest
	@MethodSource("weapons")
	void eachWeaponDoesItsWork(Case c) {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		// Lays a 7 by 10 stone slab at y 63, from z − 3 to z + 6. It lies under the wright, the
		// floor block at z + 1, the mark at z + 4 and the kin at z + 5.
		for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 6; dz++)
			level.m_46597_(new BlockPos(X + dx, 63, Z + dz), Blocks.f_50069_.m_49966_());
		p.m_7678_(X + 0.5, 64.0, Z + 0.5, 0.0F, 0.0F);
		p.m_21153_(p.m_21233_());
		// Skeletons left within 16 blocks by earlier runs are removed, so the only mark and kin
		// are the two made here.
		List<Skeleton> old = level.m_45976_(Skeleton.class, p.m_20191_().m_82400_(16.0));
		old.forEach(e -> e.m_146870_());
		Skeleton mark = EntityType.f_20524_.m_20615_(level);
		// The mark stands four blocks ahead on z with yaw 180. The kin stands one block to the
		// side and one further out.
		mark.m_7678_(X + 0.5, 64.0, Z + 4.5, 180.0F, 0.0F);
		level.m_7967_(mark);
		Skeleton kin = EntityType.f_20524_.m_20615_(level);
		kin.m_7678_(X + 1.5, 64.0, Z + 5.5, 180.0F, 0.0F);
		level.m_7967_(kin);
		Body.weft(p).set(c.weft(), 100);
		// The mark's health is read before the act, for the HURTS check.
		float health = mark.m_21223_();

		// Each case gets a new stack, so nothing kept on a stack carries from one case to the
		// next.
		c.act().run(new Scene(p, level, mark, kin), new ItemStack(c.item().get()));

		float weft = Body.weft(p).current();
		List<String> said = Play.messages();
		switch (c.does()) {
			// The 0.5 margin keeps small drift in the pool from counting as a spend or a gain. The
			// failure message shows the weft and what the game said.
			case SPENDS -> assertTrue(weft < c.weft() - 0.5F, c + " spends weft: " + weft + " " + said);
			case GAINS -> assertTrue(weft > c.weft() + 0.5F, c + " gains weft: " + weft + " " + said);
			case HURTS -> assertTrue(mark.m_21223_() < health, c + " strikes the body ahead: " + said);
		}
		// Removes the mark and kin, and puts back the pitch and ground flag changed by stepping
		// rule and fallow pike.
		mark.m_146870_();
		kin.m_146870_();
		p.m_146926_(0.0F);
		p.m_6853_(false);
	}
}
