// Stand-in for Minecraft's SimpleContainer, written from sbw_helldiver's calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) { items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY)); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) {
        if (stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        items.set(slot, stack);
        setChanged();
    }
    /**
     * Empty here, while Minecraft's SimpleContainer notifies its registered listeners of each
     * change.
     */
    @Override public void setChanged() {}
}
