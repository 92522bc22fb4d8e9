/*
 * Exercises the forge content on the shared player at X and Z 3000, apart from the coordinates the
 * other body tests use. The first test casts the forge spell and waits for the anvil. It then
 * opens the anvil's screen and fills the menu's two input slots. Heating, timed strikes with one
 * reheat, and quench are all driven through clicks and key presses on the screen. Finally it uses
 * the forged axe and checks that a combo swing hurts a skeleton. The second test harvests a ripe
 * pod, presses fruit and a bottle into ichor, grows a sapling and looses a forged bow. The helpers
 * use a block as a right-click would, click a button by label, look up a sent effect by name and
 * find an item in the inventory.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.ForgeScreen;
import dev.evrevik.inkwright.common.forge.ForgeMenu;
import dev.evrevik.inkwright.common.forge.ForgedArrowEntity;
import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;
import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.forge.IchorPodBlock;
import dev.evrevik.inkwright.common.forge.IchorSaplingBlock;
import dev.evrevik.inkwright.common.forge.WeaponCombatNetwork;
import mod.chloeprime.aaaparticles.api.common.AAALevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Hephaestus forge: the spell raises the anvil, its screen forges a weapon; pods, the press and ichor; the forged bow's arrows. */
class ForgeTest {

	/**
	 * Body.leave restores only the player; blocks these tests place in the level are not removed.
	 */
	@AfterEach
	void leave() {
		Body.leave();
	}

	/**
	 * Base coordinates for both tests; the second offsets by 20 along X so its pod, press and
	 * sapling stay clear of the anvil.
	 */
	static final int X = 3000, Z = 3000;

	/**
	 * Calls the block's own use method directly, with a hit on the top face at the block's
	 * position, and posts no event, so only the block's response is tested.
	 */
	private static void useBlock(ServerPlayer p, BlockPos pos) {
		BlockState state = p.m_9236_().m_8055_(pos);
		state.m_60734_().m_6227_(state, p.m_9236_(), pos, p, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
	}

	/**
	 * Takes the first child widget whose message starts with the label, so a label with trailing
	 * text still matches. It clicks two units in from the widget's reported position, which lands
	 * inside it. orElseThrow fails the test when no button has that label, and the assertion fails
	 * when the screen refuses the click.
	 */
	private static void click(ForgeScreen screen, String label) {
		AbstractWidget button = screen.children().stream().filter(w -> w instanceof AbstractWidget b
				&& b.m_6035_().getString().startsWith(label)).map(w -> (AbstractWidget) w).findFirst().orElseThrow();
		assertTrue(screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0), label + " takes the click");
	}

	/**
	 * True once any play that AAALevel lists as sent has an effect id whose checked part equals
	 * the given name.
	 */
	private static boolean played(String effect) {
		return AAALevel.sentPlays().stream().anyMatch(p -> p.effek.m_135815_().equals(effect));
	}

	/**
	 * Returns the first inventory stack of the item, or the fallback stack when none is found, so
	 * callers can test emptiness instead of handling null.
	 */
	private static ItemStack held(ServerPlayer p, net.minecraft.world.item.Item item) {
		return p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).findFirst().orElse(ItemStack.f_41583_);
	}

	@Test
	void theForgeSpellRaisesAnAnvilWhoseScreenForgesAWeaponThatInvokesItsMove() {
		Launcher.Game game = Play.game();
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		// The player stands at the corner facing the default way, so the anvil is expected at Z +
		// 2, two blocks ahead.
		p.m_7678_(X + 0.5, 64.0, Z + 0.5, 0.0F, 0.0F);
		BlockPos anvil = new BlockPos(X, 64, Z + 2);
		level.m_46597_(anvil.m_7495_(), Blocks.f_50069_.m_49966_());
		Play.run("/cast hephaestus_forge");
		// The figure's circle lands after a few seconds.
		for (int i = 0; i < 200 && !level.m_8055_(anvil).m_60713_(HephaestusContent.ANVIL.get()); i++) game.tick(1);
		// The loop above ticks one at a time and stops early once the anvil stands, capped at 200
		// ticks; this assertion catches the cap being reached.
		assertTrue(level.m_8055_(anvil).m_60713_(HephaestusContent.ANVIL.get()), "the anvil stands two blocks ahead");

		useBlock(p, anvil);
		assertTrue(game.client.f_91080_ instanceof ForgeScreen, "the forge screen opens");
		ForgeScreen screen = (ForgeScreen) game.client.f_91080_;
		ForgeMenu menu = (ForgeMenu) p.f_36096_;
		assertEquals(ForgedWeaponKind.AXE, menu.kind());
		// Both input slots get exactly the weft and ichor counts the axe kind asks for, and one
		// tick passes before Heat billet is clicked.
		menu.m_38853_(0).m_5852_(new ItemStack(HephaestusContent.WEFT.get(), ForgedWeaponKind.AXE.weft));
		menu.m_38853_(1).m_5852_(new ItemStack(HephaestusContent.ICHOR.get(), ForgedWeaponKind.AXE.ichor));
		game.tick(1);
		click(screen, "Heat billet");
		assertEquals(ForgeMenu.FORGING, menu.phase());
		// With eight required strikes, strike indexes 0 and 4 wait 20 ticks and the other six wait
		// 40. Index 4 also reheats first. Each strike presses and then releases key code 32 on the
		// screen.
		for (int strike = 0; strike < ForgeMenu.REQUIRED_HITS; strike++) {
			if (strike == 4) {
				game.tick(1);
				click(screen, "Reheat");
			}
			game.tick(strike % 4 == 0 ? 20 : 40);   // strike on the beat's crest
			screen.m_7933_(32, 0, 0);
			screen.m_7920_(32, 0, 0);
		}
		assertEquals(ForgeMenu.QUENCH, menu.phase(), "eight good strikes");
		game.tick(1);
		click(screen, "Quench");
		// The axe is looked up in the inventory once quench is clicked; its ForgeQuality tag must
		// read 2, and the bottle count must equal the ichor the axe used.
		ItemStack axe = held(p, HephaestusContent.WEAPONS.get(ForgedWeaponKind.AXE).get());
		assertTrue(!axe.m_41619_(), "the forged axe is handed over");
		assertEquals(2, axe.m_41783_().m_128451_("ForgeQuality"), "perfect strikes make a masterwork");
		assertEquals(ForgedWeaponKind.AXE.ichor, held(p, Items.f_42590_).m_41613_(), "the ichor bottles come back");
		screen.m_7379_();

		// The pool is full from Body.wright, so after the move weft must read 100 minus the axe's
		// cost; a cost of 15, for example, leaves 85.
		p.m_150109_().m_6211_();
		Body.use(p, axe);
		assertEquals(100.0F - ForgedWeaponKind.AXE.cost, Body.weft(p).current(), 0.01F, "the move costs weft");
		assertTrue(p.m_36335_().m_41519_(axe.m_41720_()), "and cools down");

		// Yaw 180 turns the player toward Z - 1.5, where the skeleton is placed, and away from the
		// anvil at Z + 2.
		p.m_7678_(X + 0.5, 64.0, Z + 0.5, 180.0F, 0.0F);   // turn from the anvil
		game.tick(1);
		Skeleton foe = EntityType.f_20524_.m_20615_(level);
		foe.m_7678_(X + 0.5, 64.0, Z - 1.5, 0.0F, 0.0F);
		level.m_7967_(foe);
		float health = foe.m_21223_();
		// Thirty ticks let the swing play out before the skeleton's health is compared with the
		// value taken before the attack.
		WeaponCombatNetwork.request(false);   // the attack key, as the client sends it
		game.tick(30);
		assertTrue(foe.m_21223_() < health, "the combo's first swing lands on the foe ahead");
		assertTrue(played("forge_axe_slash") && played("forge_axe_hit"), "the swing and the hit find their effects");
		foe.m_146870_();
	}

	@Test
	void ripePodsGiveFruitThePressMakesIchorAndTheForgedBowLoosesArrows() {
		Launcher.Game game = Play.game();
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X + 20.5, 64.0, Z + 0.5, 0.0F, 0.0F);
		BlockPos pod = new BlockPos(X + 20, 65, Z + 2);
		// The pod is set at AGE 3; using it must reset AGE to 0 and drop fruit within two blocks,
		// summed over stacks, so one stack of two and two stacks of one both pass.
		level.m_46597_(pod, HephaestusContent.POD.get().m_49966_().m_61124_(IchorPodBlock.AGE, 3));
		useBlock(p, pod);
		assertEquals(0, level.m_8055_(pod).m_61143_(IchorPodBlock.AGE), "the pod starts over");
		int fruit = level.m_6443_(ItemEntity.class, new AABB(pod).m_82400_(2.0),
				e -> e.m_32055_().m_150930_(HephaestusContent.FRUIT.get())).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
		assertEquals(2, fruit, "a ripe pod gives two fruit");

		BlockPos press = new BlockPos(X + 21, 64, Z + 2);
		level.m_46597_(press, HephaestusContent.CRUSHER.get().m_49966_());
		// Fruit in the main hand and a bottle in the off hand; after the press, exactly one ichor
		// must be in the inventory and the off hand must be empty.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(HephaestusContent.FRUIT.get()));
		p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42590_));
		useBlock(p, press);
		assertTrue(held(p, HephaestusContent.ICHOR.get()).m_41613_() == 1, "fruit and bottle become ichor");
		assertTrue(p.m_21206_().m_41619_());

		BlockPos sapling = new BlockPos(X + 24, 64, Z + 8);
		level.m_46597_(sapling.m_7495_(), Blocks.f_50134_.m_49966_());
		level.m_46597_(sapling, HephaestusContent.SAPLING.get().m_49966_());
		((IchorSaplingBlock) HephaestusContent.SAPLING.get()).m_214148_(level, level.f_46441_, sapling, level.m_8055_(sapling));   // bone meal takes
		// The sapling was grown by one direct call to the block's grow method with the level's
		// random, after a block was set beneath it; that single call must turn it into a log.
		assertTrue(level.m_8055_(sapling).m_60713_(HephaestusContent.LOG.get()), "the sapling grows into an ichorwood");

		// The bow is used from a cleared inventory, held 25 ticks, then released; exactly one
		// forged arrow must exist within 16 blocks.
		p.m_150109_().m_6211_();
		ItemStack bow = new ItemStack(HephaestusContent.WEAPONS.get(ForgedWeaponKind.BOW).get());
		Body.use(p, bow);
		game.tick(25);
		p.m_5810_();   // the use key let go
		assertEquals(1, level.m_45976_(ForgedArrowEntity.class, p.m_20191_().m_82400_(16.0)).size(), "the drawn bow looses an arrow");
		// Two more ticks pass before the launch effect is looked up; the weft check allows 0.05
		// rather than the axe's 0.01.
		game.tick(2);
		assertTrue(played("forge_bow_launch"), "the launch is stretched along the arrow's first flight");
		assertEquals(100.0F - ForgedWeaponKind.BOW.cost, Body.weft(p).current(), 0.05F);
	}
}
