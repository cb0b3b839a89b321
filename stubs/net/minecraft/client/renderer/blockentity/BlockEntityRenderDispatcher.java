// Stand-in for Minecraft's BlockEntityRenderDispatcher, written from sbw_helldiver's calls (passed to item renderers).
package net.minecraft.client.renderer.blockentity;

/**
 * Empty here, unlike Minecraft's dispatcher of block entity renderers.
 */
public class BlockEntityRenderDispatcher {
}
