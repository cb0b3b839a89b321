/*
 * Tracks each player's stratagem cooldowns on the server, keyed by UUID in CooldownSavedData.
 * Every mutation runs through change, which hands the player's state the current time. Only when
 * the state's revision moves does change call m_77762_ on the saved data and push a snapshot to
 * the player if online. Player ticks advance the state, and login, dimension-change and respawn
 * events resend snapshots. The equipped eagle set is rebuilt from BeaconItem loadouts in the
 * inventory.
 */
package com.example.sbwhelldiver.stratagem

import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.CooldownSnapshotPacket
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.network.PacketDistributor
import java.util.UUID

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object StratagemCooldowns {
    fun now(server: MinecraftServer): Long = server.m_129783_().m_46467_()

    fun state(server: MinecraftServer, player: UUID): StratagemCooldownState {
        val data = CooldownSavedData.get(server)
        // A missing entry is created empty, and m_77762_ is called only on that first creation, so
        // later lookups of the same player add nothing.
        return data.players.getOrPut(player) { data.m_77762_(); StratagemCooldownState() }
    }

    fun state(player: ServerPlayer): StratagemCooldownState =
        state(player.f_8924_, player.m_20148_())

    /**
     * Scans every inventory slot; only BeaconItem stacks contribute their non-null loadout ids,
     * and the set merges duplicates carried on several beacons.
     */
    fun equipped(player: ServerPlayer): Set<String> = (0 until player.m_150109_().m_6643_())
        .flatMap { slot ->
            val stack = player.m_150109_().m_8020_(slot)
            if (stack.m_41720_() !is BeaconItem) {
                emptyList()
            } else {
                BeaconData.loadout(stack).filterNotNull().map { it.id }
            }
        }
        .filter { it.startsWith("eagle_") }
        .toSet()

    fun <T> change(
        server: MinecraftServer,
        player: UUID,
        action: (StratagemCooldownState, Long) -> T
    ): T {
        val state = state(server, player)
        // The revision is read before the action so an action that leaves it unchanged neither
        // persists nor syncs.
        val revision = state.revision
        val result = action(state, now(server))
        if (revision != state.revision) {
            CooldownSavedData.get(server).m_77762_()
            // The UUID may belong to an offline player, in which case the lookup yields null and
            // no packet is sent.
            server.m_6846_().m_11259_(player)?.let(::sync)
        }
        return result
    }

    fun available(player: ServerPlayer, id: String): Boolean = change(player.f_8924_, player.m_20148_()) { state, now ->
        state.equip(equipped(player))
        // "eagle_rearm" is not checked as a cooldown entry: it needs the feature enabled, at least
        // one eagle equipped, and no rearm running at this time.
        if (id == "eagle_rearm") state.enabled && state.equippedEagles.isNotEmpty() && !state.rearming(now)
        else state.available(id, now)
    }

    fun reserve(player: ServerPlayer, id: String, token: UUID): Boolean =
        change(player.f_8924_, player.m_20148_()) { state, now -> state.reserve(id, token, now) }

    fun arrival(server: MinecraftServer, player: UUID, id: String, token: UUID, deadline: Long): Boolean =
        change(server, player) { state, now -> state.beginArrival(id, token, now, deadline) }

    fun cancel(server: MinecraftServer, player: UUID, id: String, token: UUID) {
        change(server, player) { state, _ -> state.cancel(id, token) }
    }

    fun rearm(player: ServerPlayer): Boolean = change(player.f_8924_, player.m_20148_()) { state, now ->
        state.equip(equipped(player))
        state.rearm(now)
    }

    fun setEnabled(player: ServerPlayer, enabled: Boolean) {
        change(player.f_8924_, player.m_20148_()) { state, now -> state.setEnabled(enabled, now) }
    }

    fun sync(player: ServerPlayer) {
        // A FakePlayer has no client to receive the packet, so nothing is sent.
        if (player is FakePlayer) return
        BeaconNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with { player },
            CooldownSnapshotPacket(now(player.f_8924_), state(player).save())
        )
    }

    @SubscribeEvent
    fun tick(event: TickEvent.PlayerTickEvent) {
        val player = event.player as? ServerPlayer ?: return
        // Without this check the state would advance twice per tick, once for each phase.
        if (event.phase != TickEvent.Phase.END) return
        change(player.f_8924_, player.m_20148_()) { state, now ->
            if (player.f_19797_ % 20 == 0) state.equip(equipped(player))
            state.advance(now)
        }
        // A full snapshot goes out every 100 ticks even when no revision changed, on top of the
        // syncs from change.
        if (player.f_19797_ % 100 == 0) sync(player)
    }

    @SubscribeEvent
    fun login(event: PlayerEvent.PlayerLoggedInEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }

    @SubscribeEvent
    fun dimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }

    @SubscribeEvent
    fun respawn(event: PlayerEvent.PlayerRespawnEvent) {
        (event.entity as? ServerPlayer)?.let(::sync)
    }
}
