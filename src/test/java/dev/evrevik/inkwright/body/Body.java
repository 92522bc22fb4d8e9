package dev.evrevik.inkwright.body;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.injury.LimbEvents;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.launch.Launcher;

/** Shared set-up for the body tests: an initiated wright, whole, full of weft, unstrained, empty-handed. */
final class Body {
	private Body() {}

	/** Whether the shared player was initiated before the first body test touched it. */
	private static Boolean initiatedAtFirst;
	/** The figures it knew and its practice then, handed back the same. */
	private static CompoundTag knownAtFirst, masteryAtFirst;

	static ServerPlayer wright() {
		Launcher.Game game = Play.game();
		ServerPlayer p = game.player;
		if (initiatedAtFirst == null) {
			initiatedAtFirst = Initiation.isInitiated(p);
			knownAtFirst = p.getCapability(KnownSpells.KNOWN).map(KnownSpells::save).orElse(new CompoundTag());
			masteryAtFirst = p.getCapability(Mastery.MASTERY).map(Mastery::save).orElse(new CompoundTag());
		}
		p.m_143403_(GameType.SURVIVAL);
		p.m_21253_();
		p.m_150109_().m_6211_();
		p.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
		p.m_20256_(Vec3.f_82478_);
		p.m_20260_(false);
		Initiation.of(p).initiate();
		p.getCapability(Limbs.LIMBS).ifPresent(l -> { l.load(new CompoundTag()); l.clearAura(); });
		p.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
		Weft weft = p.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
		weft.setInfinite(false);
		weft.set(Weft.DEFAULT_MAX, Weft.DEFAULT_MAX);
		AuraSelf aura = AuraSelf.of(p);
		if (aura != null) aura.load(new CompoundTag());
		p.m_21153_(p.m_21233_());
		Play.messages();
		return p;
	}

	/** Hands the shared player back whole, full, unstrained, without effects or items, at spawn, as initiated as it came. */
	static void leave() {
		ServerPlayer p = wright();
		p.m_21219_();
		StrainEvents.applyTaken(p);
		LimbEvents.settleAura(p);
		if (!initiatedAtFirst) Initiation.of(p).revoke();
		p.getCapability(KnownSpells.KNOWN).ifPresent(k -> k.load(knownAtFirst));
		p.getCapability(Mastery.MASTERY).ifPresent(m -> m.load(masteryAtFirst));
		Play.messages();
	}

	static Weft weft(ServerPlayer p) {
		return p.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
	}

	/** A right-click with the item in hand, as the host's game mode does it: the Forge event first, then the item. */
	static InteractionResultHolder<ItemStack> use(ServerPlayer p, ItemStack stack) {
		return use(p, stack, InteractionHand.MAIN_HAND);
	}

	static InteractionResultHolder<ItemStack> use(ServerPlayer p, ItemStack stack, InteractionHand hand) {
		p.m_21008_(hand, stack);
		PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, hand);
		if (MinecraftForge.EVENT_BUS.post(event)) return new InteractionResultHolder<>(event.getCancellationResult(), stack);
		return stack.m_41720_().m_7203_(p.m_9236_(), p, hand);
	}
}
