package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.stratagem.BeaconInput
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.InteractionHand
import net.minecraftforge.network.NetworkEvent
import java.util.UUID
import java.util.function.Supplier

/** A hand-key input from the client, passed on to BeaconInput on the server. */
data class BeaconKeyPacket(
    val hand: InteractionHand,
    val identity: UUID,
    val direction: Int
) {
    fun encode(buffer: FriendlyByteBuf) {
        buffer.writeEnum(hand)
        buffer.writeUUID(identity)
        // Only the low byte is sent, and readByte is signed, so direction only round-trips within
        // -128..127. For example, 200 arrives as -56.
        buffer.writeByte(direction)
    }

    companion object {
        fun decode(buffer: FriendlyByteBuf): BeaconKeyPacket = BeaconKeyPacket(
            buffer.readEnum(InteractionHand::class.java),
            buffer.readUUID(),
            buffer.readByte().toInt()
        )

        fun handle(message: BeaconKeyPacket, supplier: Supplier<NetworkEvent.Context>) {
            val ctx = supplier.get()
            ctx.enqueueWork {
                // If there is no sending player, the input is silently dropped.
                ctx.sender?.let { BeaconInput.accept(it, message.hand, message.identity, message.direction) }
            }
            ctx.packetHandled = true
        }
    }
}
