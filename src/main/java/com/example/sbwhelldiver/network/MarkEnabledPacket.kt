/*
 * Tells a client to turn target marking on or off: one boolean is written and read back, and
 * handle stores it in TargetMarkClient.enabled.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.client.TargetMarkClient
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/** server->client: toggles the client-side target marking state. */
data class MarkEnabledPacket(val enabled: Boolean) {
    fun encode(b: FriendlyByteBuf) { b.writeBoolean(enabled) }

    companion object {
        fun decode(b: FriendlyByteBuf) = MarkEnabledPacket(b.readBoolean())

        fun handle(p: MarkEnabledPacket, s: Supplier<NetworkEvent.Context>) {
            val c = s.get()
            c.enqueueWork {
                // The assignment runs only on the client side, so a dedicated server never loads
                // the client-side TargetMarkClient class, and the packet is still marked handled
                // on either side.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                    Runnable { TargetMarkClient.enabled = p.enabled }
                }
            }
            c.packetHandled = true
        }
    }
}
