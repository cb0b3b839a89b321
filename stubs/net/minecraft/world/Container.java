// Stand-in for Minecraft's Container, written from sbw_helldiver's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    default ItemStack m_8020_(int slot) { return getItem(slot); }
    void setItem(int slot, ItemStack stack);
    void setChanged();

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    /** Takes up to {@code count} items out of the slot. */
    default ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    default int getMaxStackSize() { return 64; }
    /**
     * Minecraft leaves stillValid abstract; this stub lets any player use any container.
     */
    default boolean stillValid(Player player) { return true; }
}
