/*
 * Writes one dimension's mark list to a network buffer and reads it back, then passes the decoded
 * packet to the client mark receiver on the main thread. encode and decode read and write the same
 * fields in the same order, so a field added, removed or moved in one must change in the other
 * too.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.TargetMarkClient
import com.example.sbwhelldiver.marking.TargetMarks
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent
import java.util.function.Supplier

/** The marks of one dimension, sent to the client. */
data class MarkSnapshotPacket(
    val dimension: ResourceLocation,
    val marks: List<TargetMarks.View>,
) {
    fun encode(b: FriendlyByteBuf) {
        b.writeResourceLocation(dimension)
        b.writeVarInt(marks.size)
        for (m in marks) {
            b.writeUUID(m.owner)
            b.writeLong(m.serial)
            b.writeVarInt(m.entityId)
            // This presence flag comes before the optional target UUID, so decode knows whether to
            // read a UUID or to return null.
            b.writeBoolean(m.target != null)
            m.target?.let(b::writeUUID)
            b.writeDouble(m.point.x); b.writeDouble(m.point.y); b.writeDouble(m.point.z)
            b.writeBoolean(m.hostile)
            b.writeComponent(m.name)
            b.writeVarInt(m.remaining)
            // The 192-character limit matches the readUtf call in decode, so both sides agree on
            // the longest allowed icon string.
            b.writeUtf(m.icon, 192)
        }
    }

    companion object {
        fun decode(b: FriendlyByteBuf): MarkSnapshotPacket {
            val dimension = b.readResourceLocation()
            // A count outside 0..1024 throws before any list is built, which caps how many views
            // one packet can make.
            val count = b.readVarInt().also { require(it in 0..1024) }
            return MarkSnapshotPacket(dimension, List(count) {
                TargetMarks.View(
                    owner = b.readUUID(),
                    serial = b.readLong(),
                    entityId = b.readVarInt(),
                    target = if (b.readBoolean()) b.readUUID() else null,
                    point = Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    hostile = b.readBoolean(),
                    name = b.readComponent(),
                    remaining = b.readVarInt(),
                    icon = b.readUtf(192),
                )
            })
        }

        fun handle(p: MarkSnapshotPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // The runnable runs only on the client dist, so on a dedicated server receiving
                // this packet does nothing.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { TargetMarkClient.receive(p) }
                }
            }
            // The packet is marked handled right away, while the queued work runs later on the
            // main thread.
            c.setPacketHandled(true)
        }
    }
}
