// Stand-in for Minecraft's Inventory, written from sbw_helldiver's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * 36 main slots (0-8 the hotbar), 4 armor slots (36-39) and the offhand (40). The selected hotbar
 * slot is the SRG field f_35977_ (the spelling the mod writes most); {@code selected} in Kotlin
 * goes through getSelected/setSelected.
 */
public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int f_35977_;

    public Inventory(Player player) { this.player = player; }

    public int getSelected() { return f_35977_; }
    public void setSelected(int slot) { f_35977_ = slot; }
    public ItemStack getSelectedItem() { return f_35977_ >= 0 && f_35977_ < 9 ? items.get(f_35977_) : ItemStack.EMPTY; }

    private List<ItemStack> compartment(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    @Override public int getContainerSize() { return 41; }
    public int m_6643_() { return getContainerSize(); }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= 41 ? ItemStack.EMPTY : compartment(slot).get(index(slot)); }
    public ItemStack m_8020_(int slot) { return getItem(slot); }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) compartment(slot).set(index(slot), stack); }
    public void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
    /** Nothing watches the inventory for changes in the stand-in. */
    @Override public void setChanged() {}
    public void clearContent() { for (List<ItemStack> l : List.of(items, armor, offhand)) Collections.fill(l, ItemStack.EMPTY); }
    public void m_6211_() { clearContent(); }

    /** Gives every stack its item's inventory tick, as the player's ai step does. */
    public void tick() {
        for (List<ItemStack> l : List.of(items, armor, offhand))
            for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty()) l.get(i).getItem().inventoryTick(l.get(i), player.level(), player, i, f_35977_ == i);
    }

    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }

    /** Moves as much of the stack as fits: onto matching stacks first, then into free main slots. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack s : items) {
            if (stack.isEmpty()) break;
            if (!s.isEmpty() && ItemStack.isSameItemSameTags(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        setChanged();
        return stack.isEmpty();
    }
}
