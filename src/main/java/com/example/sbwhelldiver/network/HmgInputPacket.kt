/*
 * Carries a gunner's turret input to the HmgEmplacementEntity the sending player is on: yaw,
 * pitch, a fire flag and an aim point. The field order in encode is exactly the read order in
 * decode, and handle checks the turret inside the queued work before passing every value on.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent

/** Client->server HMG turret input (yaw/pitch + fire + aim point) for the mounted gunner. */
data class HmgInputPacket(
    val entityId: Int, val yaw: Float, val pitch: Float, val fire: Boolean, val aimPoint: Vec3
) {
    fun encode(buf: FriendlyByteBuf) {
        buf.m_130130_(entityId)
        buf.writeFloat(yaw); buf.writeFloat(pitch); buf.writeBoolean(fire)
        buf.writeDouble(aimPoint.f_82479_); buf.writeDouble(aimPoint.f_82480_); buf.writeDouble(aimPoint.f_82481_)
    }
    companion object {
        /**
         * Reads in the order encode wrote: the id, two floats, the boolean, then three doubles for
         * the aim point; changing only one side shifts every later field.
         */
        fun decode(buf: FriendlyByteBuf) = HmgInputPacket(
            buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
            Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        )
        fun handle(packet: HmgInputPacket, supplier: Supplier<NetworkEvent.Context>) {
            val ctx = supplier.get()
            ctx.enqueueWork {
                val sender: ServerPlayer = ctx.sender ?: return@enqueueWork
                val turret = sender.m_20202_() as? HmgEmplacementEntity ?: return@enqueueWork
                // Input for any turret other than the one the player is on now, for example after
                // leaving it, is ignored.
                if (turret.m_19879_() == packet.entityId) {
                    turret.acceptInput(sender, packet.yaw, packet.pitch, packet.fire, packet.aimPoint)
                }
            }
            ctx.packetHandled = true
        }
    }
}
