/*
 * Stores a beacon stack's identity UUID, up to four stratagem items and the id of the activated
 * stratagem in the stack's NBT. setItems writes the loadout and clears the selection. storedItems
 * and loadout read the loadout back slot by slot. selected looks up the stored id only within the
 * current loadout, so it returns null for an id that is not in it.
 */
package com.example.sbwhelldiver.stratagem

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.world.item.ItemStack
import java.util.UUID

/** Loadout, selected stratagem and identity of a beacon, kept in the item's NBT. */
object BeaconData {
    const val LOADOUT = "StratagemLoadout"
    const val SELECTED = "ActivatedStratagem"
    const val ID = "BeaconIdentity"

    /**
     * Returns null when there is no tag or no UUID. ensureIdentity creates and stores one on its
     * first call, and later calls return that same UUID.
     */
    fun identity(stack: ItemStack): UUID? = stack.tag?.takeIf { it.hasUUID(ID) }?.getUUID(ID)

    fun ensureIdentity(stack: ItemStack): UUID =
        identity(stack) ?: UUID.randomUUID().also { stack.orCreateTag.putUUID(ID, it) }

    fun storedItems(stack: ItemStack): List<ItemStack> {
        // The list always has four entries. A missing, out-of-range, empty or unrecognised entry
        // leaves its slot EMPTY, and a later entry with the same Slot overwrites an earlier one.
        val slots = MutableList(4) { ItemStack.EMPTY }
        stack.tag?.getList(LOADOUT, Tag.TAG_COMPOUND)?.forEach {
            val tag = it as? CompoundTag ?: return@forEach
            val i = tag.getInt("Slot")
            val item = ItemStack.of(tag)
            if (i in 0 until 4 && !item.isEmpty && Stratagems.fromItem(item) != null) {
                slots[i] = item.copyWithCount(1)
            }
        }
        return slots
    }

    fun loadout(stack: ItemStack): List<StratagemDefinition?> = storedItems(stack).map(Stratagems::fromItem)

    fun setItems(stack: ItemStack, items: List<ItemStack>) {
        val list = ListTag()
        val seen = mutableSetOf<String>()
        // Only the first four inputs count. Non-stratagems and repeated ids are skipped but keep
        // their index, so [A, X, A, B] stores A in slot 0 and B in slot 3.
        items.take(4).forEachIndexed { i, item ->
            val def = Stratagems.fromItem(item) ?: return@forEachIndexed
            if (!seen.add(def.id)) return@forEachIndexed
            list.add(item.copyWithCount(1).save(CompoundTag()).apply { putInt("Slot", i) })
        }
        stack.orCreateTag.put(LOADOUT, list)
        clear(stack)
    }

    fun selected(stack: ItemStack): StratagemDefinition? {
        val id = stack.tag?.getString(SELECTED) ?: return null
        return loadout(stack).filterNotNull().firstOrNull { it.id == id }
    }

    fun activate(stack: ItemStack, def: StratagemDefinition) {
        // There is no loadout check here, so selected returns null if def is not in the loadout.
        stack.orCreateTag.putString(SELECTED, def.id)
    }

    fun clear(stack: ItemStack) {
        stack.tag?.remove(SELECTED)
    }
}
