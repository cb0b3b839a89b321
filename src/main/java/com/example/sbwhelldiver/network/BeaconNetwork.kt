/*
 * Sets up the mod's single SimpleChannel and registers every beacon, HMG, mark, drop and cooldown
 * packet on it. Each packet has a fixed numeric id and one allowed direction. register also hooks
 * two Forge events so BeaconInput can watch server players' hands each tick and be told when a
 * player logs out. register must run before any packet is sent on CHANNEL, and both sides must
 * register the same ids for the same classes.
 */
package com.example.sbwhelldiver.network

import com.example.sbwhelldiver.stratagem.BeaconInput
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.network.NetworkDirection
import net.minecraftforge.network.NetworkRegistry
import net.minecraftforge.network.simple.SimpleChannel
import java.util.Optional

object BeaconNetwork {
    /**
     * Both acceptance checks require this exact string. A peer whose channel reports any other
     * version is rejected, so changing the packet layouts goes together with changing this value.
     */
    private const val PROTOCOL = "8"
    /**
     * Built once, when the object is first touched. That happens when register is called or when
     * another class reads CHANNEL.
     */
    val CHANNEL: SimpleChannel = NetworkRegistry.newSimpleChannel(
        ResourceLocation("sbw_helldiver", "beacon"),
        { PROTOCOL },
        { it == PROTOCOL },
        { it == PROTOCOL }
    )

    /**
     * Ids 0 to 12 are the discriminators written ahead of each payload. Reusing or reordering an
     * id on one side only makes the other side decode the wrong class. PLAY_TO_SERVER packets are
     * accepted only on the server and PLAY_TO_CLIENT packets only on the client.
     */
    fun register() {
        CHANNEL.registerMessage(
            0, BeaconKeyPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            BeaconKeyPacket::decode,
            BeaconKeyPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        CHANNEL.registerMessage(
            1, BeaconThrowPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            BeaconThrowPacket::decode,
            BeaconThrowPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        // This is the only server-to-client message in the beacon group, answering the key and
        // throw messages above.
        CHANNEL.registerMessage(
            2, BeaconFailurePacket::class.java,
            { packet, buf -> packet.encode(buf) },
            BeaconFailurePacket::decode,
            BeaconFailurePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        CHANNEL.registerMessage(
            3, HmgInputPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            HmgInputPacket::decode,
            HmgInputPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        CHANNEL.registerMessage(
            4, MarkRequestPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            MarkRequestPacket::decode,
            MarkRequestPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        CHANNEL.registerMessage(
            5, MarkSnapshotPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            MarkSnapshotPacket::decode,
            MarkSnapshotPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        CHANNEL.registerMessage(
            6, MarkFeedbackPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            MarkFeedbackPacket::decode,
            MarkFeedbackPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        CHANNEL.registerMessage(
            7, MarkEnabledPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            MarkEnabledPacket::decode,
            MarkEnabledPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        // Drop messages alternate direction. Prepare and cancel go to the client, while ready and
        // steer come back to the server.
        CHANNEL.registerMessage(
            8, DropPreparePacket::class.java,
            { packet, buf -> packet.encode(buf) },
            DropPreparePacket::decode,
            DropPreparePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        CHANNEL.registerMessage(
            9, DropReadyPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            DropReadyPacket::decode,
            DropReadyPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        CHANNEL.registerMessage(
            10, DropCancelPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            DropCancelPacket::decode,
            DropCancelPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        CHANNEL.registerMessage(
            11, DropSteerPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            DropSteerPacket::decode,
            DropSteerPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        )
        CHANNEL.registerMessage(
            12, CooldownSnapshotPacket::class.java,
            { packet, buf -> packet.encode(buf) },
            CooldownSnapshotPacket::decode,
            CooldownSnapshotPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        )
        // Calling register more than once would add this listener again and repeat every
        // observation.
        MinecraftForge.EVENT_BUS.addListener<TickEvent.PlayerTickEvent> { event ->
            val player = event.player
            // The START phase and the ServerPlayer check limit this to one call per server-side
            // player per tick, before that player's tick logic runs. Client-side player ticks are
            // skipped.
            if (event.phase == TickEvent.Phase.START && player is ServerPlayer) {
                BeaconInput.observeHands(player)
            }
        }
        // Only the UUID is passed on, so BeaconInput gets no other data about the departing
        // player.
        MinecraftForge.EVENT_BUS.addListener<PlayerEvent.PlayerLoggedOutEvent> { event ->
            BeaconInput.logout(event.entity.uuid)
        }
    }
}
