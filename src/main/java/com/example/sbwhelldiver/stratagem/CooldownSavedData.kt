/*
 * Keeps each player's StratagemCooldownState keyed by UUID. save writes them as one list of
 * compounds, each tagged with its player's UUID, and load reads that list back. get returns the
 * overworld's copy, either loaded from disk or created empty. Callers change players directly;
 * SavedData writes only when marked dirty, so a change reaches disk only after setDirty.
 */
package com.example.sbwhelldiver.stratagem

import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** Every player's cooldown state, kept with the world. */
class CooldownSavedData : SavedData() {
    val players = mutableMapOf<UUID, StratagemCooldownState>()

    override fun save(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        players.forEach { (id, state) -> list.add(state.save().apply { putUUID("Player", id) }) }
        tag.put("Players", list)
        return tag
    }

    companion object {
        /** Stored on the overworld, so one ledger covers every dimension. */
        fun get(server: MinecraftServer): CooldownSavedData = server.overworld().dataStorage
            .computeIfAbsent(::load, ::CooldownSavedData, "sbw_helldiver_cooldowns")

        private fun load(tag: CompoundTag) = CooldownSavedData().apply {
            // Type 10 is the NBT compound type, so entries of any other type are skipped.
            tag.getList("Players", 10).forEach {
                val entry = it as? CompoundTag ?: return@forEach
                // An entry without a Player UUID is dropped. A repeated UUID keeps the later
                // entry.
                if (entry.hasUUID("Player")) players[entry.getUUID("Player")] = StratagemCooldownState.load(entry)
            }
        }
    }
}
