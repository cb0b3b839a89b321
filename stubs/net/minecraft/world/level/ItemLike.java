// Stand-in for Minecraft's ItemLike, written from sbw_helldiver's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
