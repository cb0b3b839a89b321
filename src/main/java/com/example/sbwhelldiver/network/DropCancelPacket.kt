/*
 * Tells the client to cancel a drop identified by a token UUID. The token is the packet's only
 * field on the wire. Handling is deferred to the main thread and runs only on the client, where it
 * calls `PlayerDropClient.cancel`.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.PlayerDropClient
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

internal data class DropCancelPacket(val token: UUID) {
    fun encode(b: FriendlyByteBuf) {
        b.writeUUID(token)
    }

    companion object {
        fun decode(b: FriendlyByteBuf) = DropCancelPacket(b.readUUID())

        fun handle(p: DropCancelPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // The client-side `PlayerDropClient` is reached only through this guard, so
                // servers never load it.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { PlayerDropClient.cancel(p.token) }
                }
            }
            c.setPacketHandled(true)
        }
    }
}
