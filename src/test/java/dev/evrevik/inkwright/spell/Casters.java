package dev.evrevik.inkwright.spell;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.InscribeScreen;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;

/** Set-up for the spell tests: a wright ready to draw, and a figure drawn on the open inscribe panel with the mouse. */
final class Casters {
	private Casters() {}

	static final int ENTER = 257;

	static ServerLevel overworld() {
		return Play.game().server.m_129783_();
	}

	/**
	 * The player initiated, whole, unstrained, unpractised, knowing only Slice, with a full pool of 100 weft, a chalk
	 * stylus in hand and one pot of chalk ink, standing at (x, 100, z) looking due south, no screen open.
	 */
	static ServerPlayer ready(double x, double z) {
		Play.game().client.m_91152_(null);
		Play.game().tick(11); // past the drawn-figure throttle and the toll's cooldown
		ServerPlayer wright = Play.game().player;
		wright.m_8127_();
		wright.m_20260_(false);
		if (wright.m_9236_() != overworld()) wright.m_8999_(overworld(), x, 100, z, 0.0F, 0.0F);
		wright.m_6021_(x, 100, z);
		wright.m_146922_(0.0F);
		wright.m_146926_(0.0F);
		Initiation.of(wright).initiate();
		wright.getCapability(Limbs.LIMBS).ifPresent(l -> l.load(new CompoundTag()));
		wright.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
		wright.getCapability(Mastery.MASTERY).ifPresent(m -> m.load(new CompoundTag()));
		wright.getCapability(KnownSpells.KNOWN).ifPresent(k -> k.load(new CompoundTag()));
		KnownSpells.teach(wright, ModSpells.SLICE);
		Weft weft = weft();
		weft.setInfinite(false);
		weft.set(100, 100);
		wright.m_150109_().m_6211_();
		wright.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		wright.m_150109_().m_6836_(8, new ItemStack(ModItems.CHALK_INK.get(), 4));
		Play.messages();
		return wright;
	}

	static Weft weft() {
		return Play.game().player.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
	}

	static int ink() {
		ServerPlayer wright = Play.game().player;
		int n = 0;
		for (int i = 0; i < wright.m_150109_().m_6643_(); i++) {
			ItemStack stack = wright.m_150109_().m_8020_(i);
			if (stack.m_150930_(ModItems.CHALK_INK.get())) n += stack.m_41613_();
		}
		return n;
	}

	/** The chalk stylus used in the air, as the host's item use does; answers the screen the client then shows. */
	static Screen openWithStylus() {
		ServerPlayer wright = Play.game().player;
		wright.m_21205_().m_41720_().m_7203_(overworld(), wright, InteractionHand.MAIN_HAND);
		return Play.game().client.f_91080_;
	}

	/**
	 * Draws the strokes on the open inscribe panel with the mouse (figure units: the disc's rim at 1, y down as on
	 * screen), then presses Enter to send the figure.
	 */
	static void drawAndSend(List<Stroke> figure) {
		Screen screen = Play.game().client.f_91080_;
		if (!(screen instanceof InscribeScreen panel)) throw new IllegalStateException("no inscribe panel open: " + screen);
		int cx = panel.f_96543_ / 2;
		int cy = panel.f_96544_ / 2;
		int radius = Math.max(70, Math.min(panel.f_96543_, panel.f_96544_) / 3);
		for (Stroke stroke : figure) {
			Stroke fine = stroke.resample(40);
			double x0 = cx + fine.x(0) * radius, y0 = cy + fine.y(0) * radius;
			Play.game().client.pressMouse(0, x0, y0);
			double x = x0, y = y0;
			for (int i = 1; i < fine.size(); i++) {
				double nx = cx + fine.x(i) * radius, ny = cy + fine.y(i) * radius;
				panel.m_7979_(nx, ny, 0, nx - x, ny - y);
				x = nx;
				y = ny;
			}
			Play.game().client.releaseMouse(0, x, y);
		}
		Play.game().client.pressKey(ENTER, 0);
		Play.game().client.releaseKey(ENTER, 0);
	}

	/** A skeleton standing where a touch cast from (x, 100, z) looking south lands. */
	static Skeleton targetSouthOf(double x, double z) {
		Skeleton target = new Skeleton(EntityType.f_20524_, overworld());
		target.m_7678_(x, 101.0, z + 4.5, 0.0F, 0.0F);
		overworld().m_7967_(target);
		return target;
	}
}
