package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.util.function.Function

/**
 * Watches superbwarfare's own weapon-sight rendering of the grenadier battlement. The battlement
 * registers its optic as the "GrenadierOptic" position transform, which the native sight renderer
 * reads whenever it draws the optic; each client copy's transform is wrapped so that every frame
 * in which it is read while the local operator looks through the sight is counted.
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object GrenadierOpticClient {
    /** Frames in which the native renderer drew the optic while sighted. */
    var nativeSightFrames = 0
        private set
    /**
     * frame and countedFrame keep the count to one per frame, however often the transform is read.
     */
    private var frame = 0L
    private var countedFrame = -1L

    @SubscribeEvent
    fun joined(event: EntityJoinLevelEvent) {
        val battlement = event.entity as? GrenadierBattlementEntity ?: return
        // Only client copies are wrapped.
        if (!event.level.isClientSide) return
        // A battlement without the transform is left as it is.
        val native = battlement.positionTransform["GrenadierOptic"] ?: return
        battlement.positionTransform["GrenadierOptic"] = Function { partial ->
            if (countedFrame != frame && battlement.throughSight()) {
                countedFrame = frame
                nativeSightFrames++
            }
            // The original result is returned unchanged, so counting never moves the sight.
            native.apply(partial)
        }
    }

    /** Each finished level pass starts a new frame for the count. */
    @SubscribeEvent
    fun frame(event: RenderLevelStageEvent) {
        if (event.stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) frame++
    }
}
