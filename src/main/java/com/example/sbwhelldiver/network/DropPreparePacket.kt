/*
 * Sends the client a token, a dimension id and a point, which `handle` passes whole to
 * `PlayerDropClient.prepare` on the client. On the wire the order is UUID, resource location, then
 * the point as three doubles. `decode` must read the fields in exactly that order.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.PlayerDropClient
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

internal data class DropPreparePacket(val token: UUID, val dimension: ResourceLocation, val point: Vec3) {
    fun encode(b: FriendlyByteBuf) {
        b.writeUUID(token)
        b.writeResourceLocation(dimension)
        b.writeDouble(point.x)
        b.writeDouble(point.y)
        b.writeDouble(point.z)
    }

    companion object {
        fun decode(b: FriendlyByteBuf) =
            DropPreparePacket(b.readUUID(), b.readResourceLocation(), Vec3(b.readDouble(), b.readDouble(), b.readDouble()))

        fun handle(p: DropPreparePacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // Like the other client-bound packets, the work is confined to the client
                // distribution.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { PlayerDropClient.prepare(p) }
                }
            }
            c.setPacketHandled(true)
        }
    }
}
