/*
 * Carries a player's steering input, as a forward and a left float, to the PlayerHellpodEntity
 * that player is on. The entity id and both floats are written and read in one fixed order, and
 * handle does the lookup inside the queued work of the network context.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

data class DropSteerPacket(val id: Int, val forward: Float, val left: Float) {
    fun encode(b: FriendlyByteBuf) { b.m_130130_(id); b.writeFloat(forward); b.writeFloat(left) }
    companion object {
        fun decode(b: FriendlyByteBuf) = DropSteerPacket(b.m_130242_(), b.readFloat(), b.readFloat())
        fun handle(p: DropSteerPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // With no sending player the work does nothing, and the steering is also dropped
                // unless the entity the player is on has the id in the packet.
                val sender = c.sender ?: return@enqueueWork
                (sender.m_20202_() as? PlayerHellpodEntity)?.takeIf { it.m_19879_() == p.id }
                    ?.acceptSteering(sender, p.forward, p.left)
            }
            c.packetHandled = true
        }
    }
}
