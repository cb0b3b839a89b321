// Stand-in for Minecraft's EntityModelSet, written from sbw_helldiver's calls (passed to item renderers).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
