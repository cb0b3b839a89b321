/*
 * Keeps one persisted switch for target marking in the overworld's saved data and pushes it to
 * clients. get loads or creates the record. set stores the value, marks it dirty, clears marks
 * when turning off, resyncs every level and broadcasts the new value to all players. sync sends
 * the current value to a single player.
 */
package com.example.sbwhelldiver.marking

import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkEnabledPacket
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.saveddata.SavedData
import net.minecraftforge.network.PacketDistributor

/** Persisted on/off switch for target marking. */
class MarkSettings : SavedData() {
    var enabled = true
        private set

    override fun save(tag: CompoundTag): CompoundTag {
        tag.putBoolean("Enabled", enabled)
        return tag
    }

    companion object {
        /**
         * A saved tag without the Enabled key loads as true, the same as a freshly created record.
         */
        fun get(server: MinecraftServer): MarkSettings = server.overworld().dataStorage
            .computeIfAbsent(
                { tag -> MarkSettings().apply { enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled") } },
                ::MarkSettings, "sbw_helldiver_marking",
            )

        fun set(server: MinecraftServer, enabled: Boolean) {
            get(server).apply {
                this.enabled = enabled
                setDirty()
            }
            // Clearing runs before the per-level sync below.
            if (!enabled) TargetMarks.clear()
            for (level in server.allLevels) TargetMarks.sync(level)
            BeaconNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), MarkEnabledPacket(enabled))
        }

        fun sync(player: ServerPlayer) {
            BeaconNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with { player },
                MarkEnabledPacket(get(player.server).enabled),
            )
        }
    }
}
