/*
 * Carries a request from a client to the server to act on the beacon item in one hand. The request
 * holds which hand and a UUID. `encode` and `decode` must handle the fields in the same order.
 * `handle` then works on the server's main thread against the item actually held in that hand.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.item.BeaconItem
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.InteractionHand
import net.minecraftforge.network.NetworkEvent

data class BeaconThrowPacket(val hand: InteractionHand, val identity: UUID) {
    fun encode(buffer: FriendlyByteBuf) {
        buffer.writeEnum(hand)
        buffer.writeUUID(identity)
    }

    companion object {
        fun decode(buffer: FriendlyByteBuf): BeaconThrowPacket {
            // Kotlin evaluates the arguments left to right, so the enum is read before the UUID,
            // matching what `encode` wrote.
            return BeaconThrowPacket(buffer.readEnum(InteractionHand::class.java), buffer.readUUID())
        }

        fun handle(message: BeaconThrowPacket, supplier: Supplier<NetworkEvent.Context>) {
            val context = supplier.get()
            context.enqueueWork {
                // A null sender means the packet arrived without a server player, so the work
                // exits quietly; the hand's item is then checked, and anything other than a
                // `BeaconItem` is ignored.
                val player = context.sender ?: return@enqueueWork
                (player.getItemInHand(message.hand).item as? BeaconItem)?.throwActivated(player, message.hand, message.identity)
            }
            // Marked handled right away; the queued work runs later on the main thread, not inside
            // this call.
            context.setPacketHandled(true)
        }
    }
}
