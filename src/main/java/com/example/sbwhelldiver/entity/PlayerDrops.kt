/*
 * Tracks at most one pending hellpod drop per player, from teleport to launch. prepare moves the
 * player, keeps the target chunks loaded under a ticket and tells the client. ready, matched by
 * token, launches a PlayerHellpodEntity. cancel and the server tick drop invalid or expired
 * orders, removing their tickets.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.DropCancelPacket
import com.example.sbwhelldiver.network.DropPreparePacket

import java.util.Comparator
import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.level.TicketType
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.network.PacketDistributor

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object PlayerDrops {
    data class Pending(val token: UUID, val player: UUID, val level: ServerLevel, val point: Vec3, val started: Long)
    /**
     * Keyed by player UUID, and entries keep ServerLevel references until they are removed.
     */
    private val pending = mutableMapOf<UUID, Pending>()
    /**
     * Tickets expire on their own after 240 ticks, which is longer than the 220-tick limit in
     * tick.
     */
    private val ticket = TicketType.create<UUID>("helldivers_player_drop", Comparator.naturalOrder(), 20 * 12)

    fun pending(player: UUID) = pending[player]
    // True if another pending drop in this level is within 4 blocks horizontally
    fun reserved(l: ServerLevel, point: Vec3) = pending.values.any { it.level === l && it.point.subtract(point).multiply(1.0, 0.0, 1.0).lengthSqr() < 16.0 }

    fun prepare(p: ServerPlayer, l: ServerLevel, at: Vec3): Boolean {
        if (pending.containsKey(p.uuid)) return false
        // Lifts the player 0.35 above the point; if they did not end up in l, no order is
        // recorded.
        p.stopRiding(); p.teleportTo(l, at.x, at.y + 0.35, at.z, p.yRot, 0f); if (p.level() !== l) return false
        val order = Pending(UUID.randomUUID(), p.uuid, l, at, l.gameTime)
        pending[p.uuid] = order
        val center = ChunkPos(BlockPos.containing(at))
        // Keyed by the order token, so removeRegionTicket with the same arguments drops exactly
        // this ticket.
        l.chunkSource.addRegionTicket(ticket, center, 2, order.token, true)
        // Loads the 5x5 chunks around the centre now rather than waiting for the ticket.
        for (x in -2..2) for (z in -2..2) l.getChunk(center.x + x, center.z + z)
        BeaconNetwork.CHANNEL.send(PacketDistributor.PLAYER.with { p }, DropPreparePacket(order.token, l.dimension().location(), at)); return true
    }

    fun ready(p: ServerPlayer, token: UUID) {
        // Ignores early calls: with started 1000, a call at game time 1015 gives 15 < 20 and
        // returns.
        val o = pending[p.uuid] ?: return; if (o.token != token || o.level !== p.level() || o.level.gameTime - o.started < 20) return
        if (!p.isAlive || p.isSpectator || !PlayerHellpodEntity.safeLanding(o.level, p, o.point)) { cancel(p); return }
        // Removes the entry before launch, so a failed launch is not retried and the client gets a
        // cancel packet instead.
        pending.remove(p.uuid); val pod = ModEntities.PLAYER_HELLPOD.get().create(o.level) as PlayerHellpodEntity
        if (!pod.launch(p, o.point)) { pod.discard(); BeaconNetwork.CHANNEL.send(PacketDistributor.PLAYER.with { p }, DropCancelPacket(token)) }
        o.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(o.point)), 2, o.token, true)
    }

    fun cancel(p: ServerPlayer) { val o = pending.remove(p.uuid) ?: return; o.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(o.point)), 2, o.token, true); BeaconNetwork.CHANNEL.send(PacketDistributor.PLAYER.with { p }, DropCancelPacket(o.token)) }

    @SubscribeEvent
    fun tick(e: TickEvent.ServerTickEvent) {
        if (e.phase != TickEvent.Phase.END) return
        // Copies the values, because cancel removes from the map during the loop.
        for (o in pending.values.toList()) {
            val p = e.server.playerList.getPlayer(o.player)
            // Offline players get no packet; their entry and ticket are dropped once more than 220
            // ticks have passed.
            if (p == null) { if (o.level.gameTime - o.started > 220) { pending.remove(o.player); o.level.chunkSource.removeRegionTicket(ticket, ChunkPos(BlockPos.containing(o.point)), 2, o.token, true) }; continue }
            if (!p.isAlive || p.isSpectator || p.level() !== o.level || o.level.gameTime - o.started > 220) { cancel(p); continue }
            // Hold the waiting player in place until the drop starts
            p.fallDistance = 0f; p.deltaMovement = Vec3.ZERO
        }
    }

    @SubscribeEvent fun stop(e: ServerStoppedEvent) { pending.clear() }
}
