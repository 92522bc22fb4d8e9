package dev.evrevik.inkwright.common.aura.objects;

import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraEvents;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.item.ReinforcedStickItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

/**
 * Tooltip lines for items of an Aura kind: the kind and coating strength
 * when coated, and a pour hint for initiated viewers.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ObjectTooltip {

	private ObjectTooltip() {}

	/** The translation key naming a kind. */
	public static String kindKey(AuraKind kind) {
		return "tooltip.inkwright.aura.kind." + kind.name().toLowerCase(Locale.ROOT);
	}

	/** Adds the coating lines and, for initiated viewers, the pour hint. */
	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		// The stick is left alone.
		if (stack.m_41720_() instanceof ReinforcedStickItem) {
			return;
		}
		AuraKind kind = AuraKind.of(stack);
		if (kind == null) {
			return;
		}
		// Kind and coating strength, just under the item name.
		List<Component> lines = event.getToolTip();
		// Inserts just below the item name, or at the top when the list is empty.
		int at = Math.min(1, lines.size());
		if (Aura.isCoated(stack)) {
			lines.add(at, Component.m_237115_(kindKey(kind))
				.m_130940_(ChatFormatting.DARK_AQUA));
			// Inserted at the same index after the kind line, so the strength line ends up above
			// it. A strength of 0.5 shows as 50.
			lines.add(at, Component.m_237110_("tooltip.inkwright.aura.coating",
				Math.round(Aura.strength(stack) * 100f)).m_130940_(ChatFormatting.AQUA));
		}
		// Initiated viewers get the pour hint.
		Player viewer = event.getEntity();
		// Tooltips can be built with no viewer, and then the hint is skipped.
		if (viewer != null && initiated(viewer)) {
			lines.add(Component.m_237110_("tooltip.inkwright.aura.pour_hint",
				Component.m_237117_("key.inkwright.aura"))
				.m_130940_(ChatFormatting.DARK_GRAY));
		}
	}

	/**
	 * Whether the viewer may be told the craft: the server reads
	 * {@link AuraEvents#mayReinforce}, the client asks
	 * {@link ClientInitiation} through {@link DistExecutor}.
	 */
	private static boolean initiated(Player viewer) {
		if (!viewer.m_9236_().f_46443_) {
			return AuraEvents.mayReinforce(viewer);
		}
		// DistExecutor keeps the client class from loading on a dedicated server. The TRUE check
		// turns the null it returns there into false.
		return Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
			() -> ClientInitiation::isInitiated));
	}
}
