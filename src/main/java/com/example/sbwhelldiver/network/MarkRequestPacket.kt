/*
 * Carries a player's target-designator ray, a start point and a direction, plus a cancel flag, to
 * the server, where handle passes them with the sending player to TargetMarks.input.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.marking.TargetMarks
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent

/** client->server target-designator input. */
data class MarkRequestPacket(val start: Vec3, val direction: Vec3, val cancel: Boolean) {
    fun encode(b: FriendlyByteBuf) {
        // Start then direction, three doubles each, then the flag: 49 bytes in all, and decode
        // builds the two vectors in this same order.
        for (v in listOf(start, direction)) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_) }
        b.writeBoolean(cancel)
    }

    companion object {
        fun decode(b: FriendlyByteBuf) = MarkRequestPacket(
            Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            b.readBoolean(),
        )

        fun handle(p: MarkRequestPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            // Input with no sending player is dropped.
            c.enqueueWork { (c.sender ?: return@enqueueWork).let { TargetMarks.input(it, p.start, p.direction, p.cancel) } }
            c.packetHandled = true
        }
    }
}
