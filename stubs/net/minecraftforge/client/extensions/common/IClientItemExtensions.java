// Stand-in for Forge's IClientItemExtensions, written from sbw_helldiver's calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/**
 * Forge's default returns the vanilla renderer, not null.
 */
public interface IClientItemExtensions {
    /** The renderer for items drawn by a BlockEntityWithoutLevelRenderer; null means the vanilla one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
