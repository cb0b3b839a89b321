/*
 * Reports from a client to the server that the drop with the given token is ready. The server
 * thread then calls `PlayerDrops.ready` with the sending player and that token.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.PlayerDrops
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

internal data class DropReadyPacket(val token: UUID) {
    fun encode(b: FriendlyByteBuf) {
        b.writeUUID(token)
    }

    companion object {
        fun decode(b: FriendlyByteBuf) = DropReadyPacket(b.readUUID())

        fun handle(p: DropReadyPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // Without a sender player, `let` is skipped, so nothing happens.
                c.sender?.let { PlayerDrops.ready(it, p.token) }
            }
            c.setPacketHandled(true)
        }
    }
}
