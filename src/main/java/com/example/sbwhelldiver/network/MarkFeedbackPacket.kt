/*
 * Sends a feedback cue number to a client, where handle passes it to MarkAudio.play on the client
 * side only.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.MarkAudio
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/** server->client: mark feedback cue, played on the client through [MarkAudio]. */
data class MarkFeedbackPacket(val kind: Int) {
    /**
     * Only one byte is written and decode reads it unsigned, so kinds 0 to 255 come back
     * unchanged; a kind of 300 would come back as 44.
     */
    fun encode(b: FriendlyByteBuf) { b.writeByte(kind) }

    companion object {
        fun decode(b: FriendlyByteBuf) = MarkFeedbackPacket(b.readUnsignedByte().toInt())

        fun handle(p: MarkFeedbackPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { MarkAudio.play(p.kind) }
                }
            }
            c.packetHandled = true
        }
    }
}
