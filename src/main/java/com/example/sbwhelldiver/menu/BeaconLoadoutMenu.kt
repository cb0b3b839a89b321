/*
 * Edits the card loadout stored on a beacon held in one hand, using four card slots followed by
 * the 36 player inventory slots. The init block copies the stored cards into the container. After
 * that, every change to the container writes all four cards back to the held stack, on the server
 * only. Several overrides lock the beacon's own inventory slot so it cannot be picked up, replaced
 * or number-key swapped while the menu is open.
 */
package com.example.sbwhelldiver.menu

import com.example.sbwhelldiver.init.ModMenus
import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.world.InteractionHand
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ClickType
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

/**
 * Loadout editor for a Stratagem Beacon held in the player's hand. Four stratagem card slots
 * plus the player's own inventory; changes are written back to the held stack as they happen.
 */
class BeaconLoadoutMenu(
    id: Int,
    val inventory: Inventory,
    val hand: InteractionHand,
) : AbstractContainerMenu(ModMenus.BEACON_LOADOUT.get(), id) {
    private val source: ItemStack = inventory.player.getItemInHand(hand)
    /**
     * The offhand is inventory index 40, and the main hand is the selected hotbar index, 0 to 8.
     */
    private val sourceSlot: Int = if (hand == InteractionHand.MAIN_HAND) inventory.selected else 40
    /**
     * This stays true while init fills the cards, so setChanged does not write the stack back
     * during loading.
     */
    private var loading = true

    val cards = object : SimpleContainer(4) {
        override fun setChanged() {
            super.setChanged()
            // The write-back also requires that the exact source stack still sits in sourceSlot.
            if (!loading && !inventory.player.level().isClientSide && stillValid(inventory.player)) {
                BeaconData.setItems(source, (0..3).map { getItem(it) })
                inventory.setChanged()
            }
        }
    }

    init {
        BeaconData.storedItems(source).forEachIndexed { i, stack -> cards.setItem(i, stack) }

        for (i in 0..3) {
            addSlot(object : Slot(cards, i, 27 + 56 * i, 40) {
                override fun getMaxStackSize(): Int = 1
                override fun mayPlace(stack: ItemStack): Boolean {
                    val def = Stratagems.fromItem(stack) ?: return false
                    // This refuses a stratagem already held by another card slot. For example,
                    // with card A in slot 0, A cannot go into slot 2, but it can go back into slot
                    // 0.
                    return (0..3).none { it != i && Stratagems.fromItem(cards.getItem(it))?.id == def.id }
                }
            })
        }
        // Menu slots 4 to 30 show inventory indices 9 to 35, and menu slots 31 to 39 show hotbar
        // indices 0 to 8.
        for (row in 0..2) for (col in 0..8) addSlot(playerSlot(col + row * 9 + 9, 44 + col * 18, 101 + row * 18))
        for (col in 0..8) addSlot(playerSlot(col, 44 + col * 18, 159))
        loading = false
    }

    /** The held beacon itself is locked in place. */
    private fun playerSlot(index: Int, x: Int, y: Int) =
        object : Slot(inventory, index, x, y) {
            override fun mayPickup(player: Player) = index != sourceSlot && super.mayPickup(player)
            override fun mayPlace(stack: ItemStack) = index != sourceSlot && super.mayPlace(stack)
        }

    /**
     * The check is by identity (===), so the menu becomes invalid once the held stack leaves its
     * slot or is replaced.
     */
    override fun stillValid(player: Player): Boolean =
        player.isAlive && inventory.getItem(sourceSlot) === source && source.item is BeaconItem

    /**
     * For SWAP clicks, button holds the hotbar index, or 40 for the offhand key, so it is compared
     * directly with sourceSlot.
     */
    override fun clicked(slotId: Int, button: Int, clickType: ClickType, player: Player) {
        // Number-key swaps with the held beacon's slot are ignored.
        if (clickType == ClickType.SWAP && button == sourceSlot) return
        super.clicked(slotId, button, clickType, player)
    }

    override fun quickMoveStack(player: Player, index: Int): ItemStack {
        val slot = slots.getOrNull(index)?.takeIf { it.hasItem() && it.mayPickup(player) } ?: return ItemStack.EMPTY
        val stack = slot.item
        val copy = stack.copy()
        if (index < 4) { // cards -> player inventory
            // With reverse set to true, filling starts from the last slot, so the hotbar is tried
            // before the main rows.
            if (!moveItemStackTo(stack, 4, slots.size, true)) return ItemStack.EMPTY
        } else {         // player inventory -> first free card slot with a known stratagem
            // Unknown items are refused here, and moveItemStackTo still applies each card slot's
            // mayPlace, so duplicates stay out.
            if (Stratagems.fromItem(stack) == null || !moveItemStackTo(stack, 0, 4, false)) return ItemStack.EMPTY
        }
        if (stack.isEmpty) slot.setByPlayer(ItemStack.EMPTY) else slot.setChanged()
        slot.onTake(player, stack)
        return copy
    }
}
