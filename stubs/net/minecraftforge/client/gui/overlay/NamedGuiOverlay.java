// Stand-in for Forge's NamedGuiOverlay, written from sbw_helldiver's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {}
