/*
 * Carries a failed stratagem deployment from server to client: the stratagem id plus exactly four
 * loadout id slots. encode and decode must agree on field order and count, so both always handle
 * one id followed by four strings. On the client, handle hands the values to StratagemClient on
 * the main thread.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.StratagemClient
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent
import java.util.function.Supplier

/** Tells the client that a stratagem deployment failed, along with the loadout ids. */
data class BeaconFailurePacket(
    val stratagemId: String,
    val loadoutIds: List<String>
) {
    /**
     * Always writes four slots. Missing entries are padded with "" and entries past the fourth are
     * dropped, so a two-item list is sent as [a, b, "", ""]. Every string is capped at 64
     * characters.
     */
    fun encode(buffer: FriendlyByteBuf) {
        buffer.writeUtf(stratagemId, 64)
        repeat(4) { index ->
            buffer.writeUtf(loadoutIds.getOrNull(index) ?: "", 64)
        }
    }

    companion object {
        fun decode(buffer: FriendlyByteBuf): BeaconFailurePacket {
            return BeaconFailurePacket(
                buffer.readUtf(64),
                List(4) { buffer.readUtf(64) }
            )
        }

        /**
         * enqueueWork defers the call to the main thread. DistExecutor keeps StratagemClient from
         * being touched on a dedicated server.
         */
        fun handle(message: BeaconFailurePacket, supplier: Supplier<NetworkEvent.Context>) {
            val context = supplier.get()
            context.enqueueWork {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable {
                        StratagemClient.deploymentFailed(message.stratagemId, message.loadoutIds)
                    }
                }
            }
            context.packetHandled = true
        }
    }
}
