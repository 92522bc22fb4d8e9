/*
 * Registers the mod's items on one deferred register. Fixed tools and books come first, then one
 * spell book per spell known to ModSpells, one deed per Article constant, and the severed limb
 * last. The two static blocks run in textual order after the field initialisers above them. That
 * order means the two lists exist before they are filled, and SEVERED_LIMB is assigned only after
 * the deeds are queued. Hooks, on the mod event bus, places the quickdraw in one vanilla creative
 * tab.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.item.ArticleDeedItem;
import dev.evrevik.inkwright.common.item.ChalkStylusItem;
import dev.evrevik.inkwright.common.item.CrestNeedleItem;
import dev.evrevik.inkwright.common.item.InkItem;
import dev.evrevik.inkwright.common.item.InscribedDiagramItem;
import dev.evrevik.inkwright.common.item.NotationBookItem;
import dev.evrevik.inkwright.common.item.QuickdrawItem;
import dev.evrevik.inkwright.common.item.ReinforcedStickItem;
import dev.evrevik.inkwright.common.item.SealedFormItem;
import dev.evrevik.inkwright.common.item.SeveredLimbItem;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.item.WeftVesselItem;
import dev.evrevik.inkwright.common.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mod's items. */
public final class ModItems {

    private ModItems() {
    }

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "inkwright");

    /**
     * Setting durability 128 also limits the stylus to a stack of one.
     */
    public static final RegistryObject<Item> CHALK_STYLUS = ITEMS.register("chalk_stylus",
            () -> new ChalkStylusItem(new Item.Properties().m_41503_(128)));

    public static final RegistryObject<Item> CHALK_INK = ITEMS.register("chalk_ink",
            () -> new InkItem(new Item.Properties()));

    public static final RegistryObject<Item> CREST_NEEDLE = ITEMS.register("crest_needle",
            () -> new CrestNeedleItem(new Item.Properties().m_41503_(16)));

    public static final RegistryObject<Item> INSCRIBED_DIAGRAM = ITEMS.register("inscribed_diagram",
            () -> new InscribedDiagramItem(new Item.Properties().m_41503_(24)));

    /**
     * Stack size 1 and RARE rarity are also used for the reinforced stick.
     */
    public static final RegistryObject<Item> QUICKDRAW = ITEMS.register("quickdraw",
            () -> new QuickdrawItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> REINFORCED_STICK = ITEMS.register("reinforced_stick",
            () -> new ReinforcedStickItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * The vessel stacks to 16, while the chalk ink above keeps the default stack size.
     */
    public static final RegistryObject<Item> WEFT_VESSEL = ITEMS.register("weft_vessel",
            () -> new WeftVesselItem(new Item.Properties().m_41487_(16)));

    public static final RegistryObject<Item> SEALED_FORM = ITEMS.register("sealed_form",
            () -> new SealedFormItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> THE_NOTATION = ITEMS.register("the_notation",
            // unstackable
            () -> new NotationBookItem(new Item.Properties().m_41487_(1)));

    /** One book item per registered spell. */
    public static final List<RegistryObject<Item>> SPELL_BOOKS = new ArrayList<>();

    /** One deed item per article. */
    public static final List<RegistryObject<Item>> ARTICLE_DEEDS = new ArrayList<>();

    /**
     * This field is declared without a value and assigned in the second static block, and the
     * compiler requires exactly one assignment there.
     */
    public static final RegistryObject<Item> SEVERED_LIMB;

    static {
        // ModSpells.all() is read once, while this class loads, so a spell added afterwards gets
        // no book.
        for (ResourceLocation id : ModSpells.all().keySet()) {
            // Each loop pass captures its own id, so every supplier looks up its own spell when
            // the item is built, not when it is queued.
            SPELL_BOOKS.add(ITEMS.register(SpellBookItem.bookPath(id),
                    () -> new SpellBookItem(new Item.Properties().m_41487_(1),
                            SpellBookItem.lookup(id))));
        }
    }

    static {
        // Deeds are queued in the declaration order of the Article constants.
        for (Article article : Article.values()) {
            ARTICLE_DEEDS.add(ITEMS.register(ArticleDeedItem
                            .deedPath(article),
                    () -> new ArticleDeedItem(
                            new Item.Properties().m_41487_(1), article)));
        }
        // This entry is registered only after every deed has been queued.
        SEVERED_LIMB = ITEMS.register("severed_limb",
                () -> new SeveredLimbItem(new Item.Properties().m_41487_(1)));
    }

    @Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Hooks {

        private Hooks() {
        }

        /** Adds the quickdraw to a vanilla creative tab. */
        @SubscribeEvent
        public static void addCreative(final BuildCreativeModeTabContentsEvent event) {
            // Only the tab whose key is this vanilla constant receives the quickdraw. The event
            // for every other tab passes through unchanged.
            if (event.getTabKey() == CreativeModeTabs.f_256797_) {
                event.m_246326_(QUICKDRAW.get());
            }
        }
    }
}
