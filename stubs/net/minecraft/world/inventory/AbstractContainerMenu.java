// Stand-in for Minecraft's AbstractContainerMenu, written from sbw_helldiver's calls: slots, the
// carried stack, clicks (pick up / place, shift-click, number-key swap) and stack moves.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final List<Slot> f_38839_ = slots;
    public final int containerId;
    public final int f_38840_;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> lastSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType; this.containerId = containerId; this.f_38840_ = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }


    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    public ItemStack m_7648_(Player player, int index) { return quickMoveStack(player, index); }

    /** Takes note of every slot whose stack changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            // This only records the new stack, while Minecraft also notifies listeners and syncs
            // the slot to the client.
            if (!ItemStack.matches(lastSlots.get(i), now)) lastSlots.set(i, now.copy());
        }
    }
    public void m_38946_() { broadcastChanges(); }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        switch (type) {
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                for (ItemStack moved = m_7648_(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); ) moved = m_7648_(player, slotId);
            }
            case SWAP -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Inventory inv = player.getInventory();
                Slot slot = slots.get(slotId);
                ItemStack fromInv = inv.getItem(button), inSlot = slot.getItem();
                if (fromInv.isEmpty() && inSlot.isEmpty()) return;
                if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
                if (!fromInv.isEmpty() && !slot.m_5857_(fromInv)) return;
                int max = fromInv.isEmpty() ? 0 : slot.getMaxStackSize(fromInv);
                // An inventory stack bigger than the slot allows cancels the swap here, while
                // Minecraft places as much as fits and leaves the rest.
                if (fromInv.getCount() > max) return;
                inv.setItem(button, inSlot);
                slot.setByPlayer(fromInv);
                if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
            }
            case PICKUP -> {
                // A click outside the slots is ignored here, while Minecraft drops the carried
                // stack.
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                if (carried.isEmpty()) {
                    if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
                    int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    carried = slot.remove(n);
                    slot.onTake(player, carried);
                } else if (slot.m_5857_(carried)) {
                    if (inSlot.isEmpty() || ItemStack.isSameItemSameTags(inSlot, carried)) {
                        int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                        int n = Math.min(button == 0 ? carried.getCount() : 1, room);
                        if (n <= 0) return;
                        if (inSlot.isEmpty()) slot.setByPlayer(carried.split(n));
                        else { inSlot.grow(n); carried.shrink(n); slot.setChanged(); }
                    } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                        slot.setByPlayer(carried);
                        carried = inSlot;
                    }
                }
            }
            // These click types do nothing here, while Minecraft throws items, clones them in
            // creative, spreads dragged stacks and gathers matching items.
            case THROW, CLONE, QUICK_CRAFT, PICKUP_ALL -> {}
        }
    }

    /** Merges the stack into slots [start, end), first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0) {
                    if (in.isEmpty() || !ItemStack.isSameItemSameTags(stack, in)) continue;
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                    if (n <= 0) continue;
                    in.grow(n); stack.shrink(n); slot.setChanged(); moved = true;
                } else {
                    if (!in.isEmpty() || !slot.m_5857_(stack)) continue;
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
