/*
 * Wires the mod together when Forge constructs it. The constructor registers config and effect
 * detail, then attaches each deferred register and content helper to the mod event bus, adds
 * listeners for capabilities, entity attributes, common setup and creative tabs, and logs once
 * that wiring is in place. Nothing here creates content directly: entries come into being later,
 * when the bus fires its registry events. commonSetup then loads mob and figure data, registers
 * the network channels, and runs the data checks. addCreative fills two vanilla creative tabs,
 * chosen by tab key, each time the event fires for them.
 */
package dev.evrevik.inkwright;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.binder.BinderRegistry;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.SealedFormItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.philosopher.PhilosopherConfig;
import dev.evrevik.inkwright.common.philosopher.PhilosopherContent;
import dev.evrevik.inkwright.common.registry.CarrierItems;
import dev.evrevik.inkwright.common.registry.ConjuredArms;
import dev.evrevik.inkwright.common.registry.ConvertingWeapons;
import dev.evrevik.inkwright.common.registry.FigureWeapons;
import dev.evrevik.inkwright.common.registry.ImbuedArms;
import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.registry.LimbwrightRegistry;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModEffects;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.registry.ModParticles;
import dev.evrevik.inkwright.common.registry.ModSpawnEggs;
import dev.evrevik.inkwright.common.registry.ReachingArms;
import dev.evrevik.inkwright.common.registry.ScrivenerRegistry;
import dev.evrevik.inkwright.common.registry.SpendingWeapons;
import dev.evrevik.inkwright.common.registry.StoringWeapons;
import dev.evrevik.inkwright.common.registry.StormherdRegistration;
import dev.evrevik.inkwright.common.registry.SuppliedSpiritRegistration;
import dev.evrevik.inkwright.common.registry.TakingWeapons;
import dev.evrevik.inkwright.common.registry.TallyRegistry;
import dev.evrevik.inkwright.common.registry.WornArms;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.FigureVfx;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.Palette;
import dev.evrevik.inkwright.common.spell.Semblance;
import dev.evrevik.inkwright.common.spell.Separation;
import dev.evrevik.inkwright.common.spell.route.FigureSources;
import dev.evrevik.inkwright.common.spell.route.RouteRegistry;
import dev.evrevik.inkwright.common.student.AcademyNetwork;
import dev.evrevik.inkwright.common.student.CampusAccessContent;
import dev.evrevik.inkwright.common.student.CampusNetwork;
import dev.evrevik.inkwright.common.student.CanonContent;
import dev.evrevik.inkwright.common.student.CanonNetwork;
import dev.evrevik.inkwright.common.student.QuestMarkNetwork;
import dev.evrevik.inkwright.common.student.StudentContent;
import dev.evrevik.inkwright.common.student.StudentNetwork;
import dev.evrevik.inkwright.common.student.StudentQuestLog;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.world.seat.Seats;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Inkwright mod entry point: registers content, capabilities, networking and the creative-tab
 * entries.
 */
@Mod(Inkwright.MODID)
public final class Inkwright {
	public static final String MODID = "inkwright";
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Forge calls this once at load. Registrations must be attached here, before the registry
	 * events fire, or their entries are never created.
	 */
	public Inkwright() {
		PhilosopherConfig.register();
		EffectDetail.register();

		// This is the mod-specific bus, not the game bus. Registry, capability-registration and
		// lifecycle events for this mod arrive on it.
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

		// Each DeferredRegister only subscribes here. Calling get() on its entries before the
		// registry event has fired throws.
		ModGlyphs.GLYPHS.register(modBus);
		ModBlocks.BLOCKS.register(modBus);
		ModItems.ITEMS.register(modBus);
		ModEntities.ENTITIES.register(modBus);
		StudentContent.register(modBus);
		CampusAccessContent.register(modBus);
		CanonContent.register(modBus);
		SuppliedSpiritRegistration.register(modBus);
		StormherdRegistration.register(modBus);
		ModParticles.PARTICLES.register(modBus);
		HephaestusContent.register(modBus);
		PhilosopherContent.register(modBus);
		BinderRegistry.register(modBus);
		ModEffects.EFFECTS.register(modBus);
		dev.evrevik.inkwright.gametest.LeftoverSweep.install();
		dev.evrevik.inkwright.gametest.ArenaReady.install();

		// addListener infers the event type from the referenced method's parameter, so each
		// listener fires only for the event its method accepts.
		modBus.addListener(WeftCapability::register);
		modBus.addListener(ChunkWeftCapability::register);
		modBus.addListener(CrestCapability::register);
		modBus.addListener(dev.evrevik.inkwright.common.article.Articles::register);
		modBus.addListener(School::register);
		modBus.addListener(StudentQuestLog::register);
		modBus.addListener(KnownSpells::register);
		modBus.addListener(FigureSources::register);
		modBus.addListener(Limbs::register);
		modBus.addListener(Initiation::register);
		modBus.addListener(Mastery::register);
		modBus.addListener(dev.evrevik.inkwright.common.aura.AuraSelf::register);
		modBus.addListener(dev.evrevik.inkwright.common.item.arms.HoardCapability::register);
		modBus.addListener(dev.evrevik.inkwright.common.strain.StrainEvents::register);
		modBus.addListener(ModEntities::createAttributes);
		ModSpawnEggs.TABS.register(modBus);

		ImplementItems.register(modBus);
		LimbwrightRegistry.register(modBus);
		RouteRegistry.register(modBus);
		ScrivenerRegistry.register(modBus);
		TallyRegistry.register(modBus);
		Seats.register(modBus);
		SpendingWeapons.register(modBus);
		StoringWeapons.register(modBus);
		TakingWeapons.register(modBus);
		ConvertingWeapons.register(modBus);
		FigureWeapons.register(modBus);
		CarrierItems.register(modBus);
		MaterialItems.register(modBus);
		ConjuredArms.register(modBus);
		ImbuedArms.register(modBus);
		ReachingArms.register(modBus);
		WornArms.register(modBus);

		// Common setup fires after the registry events, so the registered content already exists
		// when commonSetup runs.
		modBus.addListener(this::commonSetup);
		modBus.addListener(this::addCreative);

		// At this point only listeners are attached; no block, item or entity has been created
		// yet.
		LOGGER.info("Inkwright loaded.");
	}

	private void commonSetup(FMLCommonSetupEvent event) {
		// Both loads run before the checks at the end of this method, so the data those checks
		// inspect is already in memory.
		dev.evrevik.inkwright.common.mob.MobLibrary.load();
		FigureVfx.load();
		// Common setup fires on both client and server, so each side registers the same channels.
		InkwrightNetwork.register();
		StudentNetwork.register();
		AcademyNetwork.register();
		CanonNetwork.register();
		CampusNetwork.register();
		QuestMarkNetwork.register();

		// Consistency checks over the loaded spell and glyph data, run once at setup.
		Separation.enforce();
		Palette.enforceVerbs();
		Semblance.enforce();
		// This check runs on data loaded by FigureVfx.load at the top of this same method;
		// reordering the two calls would check data that has not been loaded.
		FigureVfx.enforce();
		ModGlyphs.enforceHomes();
	}

	/**
	 * Forge fires this event once per creative tab being built, and the key comparisons decide
	 * which tab receives which items. Within a tab, items appear in the order they are accepted
	 * below.
	 */
	private void addCreative(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == CreativeModeTabs.f_256869_) {
			// get() resolves here because tab contents are built only after the registries are
			// populated.
			event.m_246326_(ModItems.THE_NOTATION.get());
			event.m_246326_(ModBlocks.MEDITATION_MAT_ITEM.get());
			event.m_246326_(ModItems.CHALK_STYLUS.get());
			event.m_246326_(ModItems.CREST_NEEDLE.get());
			event.m_246326_(ModItems.WEFT_VESSEL.get());
			// A ready-made sealed form stack.
			event.m_246342_(SealedFormItem.full());
			event.m_246326_(ModBlocks.SCRATCH_SLATE_ITEM.get());
			event.m_246326_(ModBlocks.SCRIVENERS_TABLE_ITEM.get());
			event.m_246326_(ModBlocks.WRIGHTSTONE_ITEM.get());
			event.m_246326_(ModBlocks.GREAT_WRIGHTSTONE_ITEM.get());
			event.m_246326_(ModBlocks.ANCHOR_STONE_ITEM.get());
			event.m_246326_(ModBlocks.FOCUS_PILLAR_ITEM.get());
			event.m_246326_(ModBlocks.ACADEMY_LECTURE_BENCH_ITEM.get());
			event.m_246326_(ModBlocks.ACADEMY_PROOF_DESK_ITEM.get());
			event.m_246326_(ModBlocks.ACADEMY_BALUSTRADE_ITEM.get());
			event.m_246326_(ModBlocks.ACADEMY_WALL_PILASTER_ITEM.get());
			event.m_246326_(ModBlocks.ACADEMY_TASK_LAMP_ITEM.get());
			event.m_246326_(ModBlocks.FALLOW_SALT_ITEM.get());
		}
		if (event.getTabKey() == CreativeModeTabs.f_256776_) {
		}
		if (event.getTabKey() == CreativeModeTabs.f_256968_) {
			event.m_246326_(ModItems.INSCRIBED_DIAGRAM.get());
			event.m_246326_(ModItems.CHALK_INK.get());
			// Every spell book and article deed.
			ModItems.SPELL_BOOKS.forEach(book -> event.m_246326_(book.get()));
			ModItems.ARTICLE_DEEDS.forEach(deed -> event.m_246326_(deed.get()));
		}
	}
}
