/*
 * Delivers a server time and a cooldown `CompoundTag` to the client. The long is written before
 * the NBT, and `decode` reads them back in that order. `handle` passes the packet to
 * `StratagemCooldownClient`, and only on the client side.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.StratagemCooldownClient
import java.util.function.Supplier
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

data class CooldownSnapshotPacket(val serverTime: Long, val state: CompoundTag) {
    fun encode(buffer: FriendlyByteBuf) {
        buffer.writeLong(serverTime)
        buffer.writeNbt(state)
    }

    companion object {
        /**
         * A null result from `readNbt` becomes an empty tag, so `state` is never null for the
         * receiver.
         */
        fun decode(buffer: FriendlyByteBuf) = CooldownSnapshotPacket(buffer.readLong(), buffer.readNbt() ?: CompoundTag())

        fun handle(packet: CooldownSnapshotPacket, supplier: Supplier<NetworkEvent.Context>) {
            val context = supplier.get()
            context.enqueueWork {
                // `DistExecutor` keeps the client-only class from being touched when this code
                // runs on a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { StratagemCooldownClient.receive(packet) }
                }
            }
            context.setPacketHandled(true)
        }
    }
}
