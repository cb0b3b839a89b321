/*
 * Forge event handlers that tie players to PlayerHellpodEntity and PlayerDrops state. Server-side
 * dismounts are refused until the pod is releasing. Damage is cancelled for riders and for players
 * with a pending drop. Logout or a dimension change releases the pod.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.event.entity.EntityMountEvent
import net.minecraftforge.event.entity.living.LivingAttackEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object PlayerDropEvents {
    // Riders can't leave a pod on their own until it has released them
    @SubscribeEvent
    fun mount(e: EntityMountEvent) { val pod = e.entityBeingMounted as? PlayerHellpodEntity ?: return; if(!pod.level().isClientSide && e.isDismounting && !pod.releasing && !pod.isRemoved && e.entityMounting.isAlive) e.isCanceled = true }
    /**
     * Covers both riding a pod and the wait before PlayerDrops.ready launches one.
     */
    @SubscribeEvent fun protect(e: LivingAttackEvent) { if((e.entity.vehicle as? PlayerHellpodEntity)!=null || PlayerDrops.pending(e.entity.uuid)!=null) e.isCanceled = true }
    /**
     * Cancels any pending order, then releases the pod before discarding it.
     */
    @SubscribeEvent fun logout(e: PlayerEvent.PlayerLoggedOutEvent) { (e.entity as? ServerPlayer)?.let(PlayerDrops::cancel); (e.entity.vehicle as? PlayerHellpodEntity)?.let { it.release(); it.discard() } }
    @SubscribeEvent fun dimension(e: PlayerEvent.PlayerChangedDimensionEvent) { (e.entity.vehicle as? PlayerHellpodEntity)?.release() }
}
