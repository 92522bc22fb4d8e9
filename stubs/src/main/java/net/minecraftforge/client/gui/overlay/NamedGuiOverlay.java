// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.NamedGuiOverlay: only what Inkwright uses; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {}
